/*
 * Runs one deferred LocalPlayerActivity action chosen by mode: 0 shows the soft keyboard, 1
 * retries playback, 2 focuses the first channel, 3 focuses search and shows the keyboard. Any
 * other value focuses searchEditText when it exists, then calls showKeyboard even when it is null.
 */
package com.telsara.app.ui;

import android.view.View;

public final class LocalPlayerRunnable implements Runnable {
    public final int mode;
    public final LocalPlayerActivity activity;

    public LocalPlayerRunnable(LocalPlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> LocalPlayerActivity.showSoftKeyboard(activity);
            case 1 -> LocalPlayerActivity.retryPlayback(activity);
            case 2 -> LocalPlayerActivity.focusFirstChannel(activity);
            case 3 -> LocalPlayerActivity.focusSearchAndShowKeyboard(activity);
            default -> {
                View searchEditText = activity.searchEditText;
                if (searchEditText != null) {
                    searchEditText.requestFocus();
                }
                activity.showKeyboard();
            }
        }
    }
}
