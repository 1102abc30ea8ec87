/*
 * Runnable that holds a LocalPlayerActivity and an action code. When run, codes 0 to 3 go to
 * static LocalPlayerActivity handlers, and any other code focuses the activity's search field and
 * opens the keyboard.
 */
package com.telsara.app.ui;

import android.view.View;

public final class ActivityActionRunnable implements Runnable {
    public final int action;
    public final LocalPlayerActivity activity;

    public ActivityActionRunnable(LocalPlayerActivity localPlayerActivity, int action) {
        this.action = action;
        this.activity = localPlayerActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                LocalPlayerActivity.runQueuedAction(this.activity);
                return;
            case 1:
                LocalPlayerActivity.runDelayedAction(this.activity);
                return;
            case 2:
                LocalPlayerActivity.runPostedAction(this.activity);
                return;
            case 3:
                LocalPlayerActivity.runPendingAction(this.activity);
                return;
            default:
                // Any code outside 0 to 3, for example 4, lands here. Focus is requested only when
                // searchEditText exists, but showKeyboard runs either way.
                LocalPlayerActivity localPlayerActivity = this.activity;
                View view = localPlayerActivity.searchEditText;
                if (view != null) {
                    view.requestFocus();
                }
                localPlayerActivity.showKeyboard();
                return;
        }
    }
}
