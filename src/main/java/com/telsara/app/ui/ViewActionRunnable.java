/*
 * Applies one action to the captured view, chosen by mode: mode 0 and modes 2 to 4 hide it as
 * View.GONE, modes 1, 6 and any higher mode request focus, and mode 5 asks the input method
 * manager to show the soft keyboard.
 */
package com.telsara.app.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

// Runnables that focus, hide or open the keyboard for a captured view
public final class ViewActionRunnable implements Runnable {
    public final int mode;
    public final View view;

    public ViewActionRunnable(View view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        View view = this.view;
        switch (this.mode) {
            case 0: {
                SearchFragment.Companion companion = SearchFragment.Companion;
                // Only mode 0 tolerates a null view; every other mode needs a non-null view.
                if (view == null) break;
                view.setVisibility(8);
                break;
            }
            case 1: {
                view.requestFocus();
                break;
            }
            case 2: {
                view.setVisibility(8);
                break;
            }
            case 3: {
                view.setVisibility(8);
                break;
            }
            case 4: {
                view.setVisibility(8);
                break;
            }
            case 5: {
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                ContextCompat.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, 1);
                break;
            }
            case 6: {
                view.requestFocus();
                break;
            }
            default: {
                view.requestFocus();
            }
        }
    }
}
