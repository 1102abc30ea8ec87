package com.telsara.app.ui;

import android.app.Dialog;
import android.view.View;

public final class DialogClickListener implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;

    public DialogClickListener(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        Dialog dialog = this.dialog;
        // Modes 0 and 4 and any unknown value only dismiss. Modes 1 to 3 hand the dialog and the
        // clicked view to LocalPlayerActivity helpers.
        switch (mode) {
            case 0 -> dialog.dismiss();
            // Moved aside to DialogClickListenerLibraryParts.java (out of the build): modes 1 to 3 call LocalPlayerActivity helpers that it does not declare (it dismisses inline)
            case 4 -> {
                VodPlayerActivity.Companion companion = VodPlayerActivity.Companion;
                dialog.dismiss();
            }
            default -> dialog.dismiss();
        }
    }
}
