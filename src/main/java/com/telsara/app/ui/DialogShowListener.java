package com.telsara.app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telsara.app.R;

// Show listeners that pass dialog lists to LocalPlayerActivity or focus the default font button
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final KeyEvent.Callback target;

    /**
     * target must be a RecyclerView in modes 0 and 1 and a Dialog in every other mode, or onShow
     * throws ClassCastException.
     */
    public DialogShowListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.mode) {
            // Moved aside to DialogShowListenerLibraryParts.java (out of the build): modes 0 and 1 call LocalPlayerActivity helpers that it does not declare
            default: {
                View btn = ((Dialog) this.target).findViewById(R.id.btn_font_default);
                // The button may be absent from the dialog layout; focus is left unchanged then.
                if (btn == null) break;
                btn.requestFocus();
            }
        }
    }
}
