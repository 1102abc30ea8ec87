/*
 * Runnable that focuses a captured image button when run. Type 0 hands the button to
 * LocalPlayerActivity.focusButton, and any other type calls requestFocus on it directly.
 */
package com.telsara.app.ui;

import android.widget.ImageButton;

public final class ImageButtonFocusTask implements Runnable {
    public final int type;

    public final ImageButton button;

    public ImageButtonFocusTask(ImageButton imageButton, int type) {
        this.type = type;
        button = imageButton;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                LocalPlayerActivity.focusButton(button);
                return;
            default:
                // The direct path skips a null button instead of throwing.
                ImageButton imageButton = button;
                if (imageButton != null) {
                    imageButton.requestFocus();
                    return;
                }
                return;
        }
    }
}
