package com.telsara.app.ui.home;

import android.view.View;

import com.telsara.app.ui.OptionAdapter;

/**
 * The hero buttons' focus listener. Its two actions (a focused flag written into an EventsLoader
 * that no file declares) stand in FocusStateListenerLibraryParts.java, out of the build.
 */
public final class FocusStateListener implements View.OnFocusChangeListener {
    public final int action;
    public final OptionAdapter adapter;

    public FocusStateListener(OptionAdapter optionAdapter, int action) {
        this.action = action;
        this.adapter = optionAdapter;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.action) {
            // Moved aside to FocusStateListenerLibraryParts.java (out of the build): both actions write a focused flag into an EventsLoader that no file declares, and nothing reads it
        }
    }
}
