/*
 * Animates a view's scale over 150 ms when it gains or loses focus, with the style code setting
 * how strong the effect is. Style 0 scales to 1.03 and lifts elevation from 2 to 8. Style 1 scales
 * to 1.1 and lifts elevation from 6 to 16. Any other style scales to 1.05 and leaves elevation
 * unchanged.
 */
package com.telsara.app.ui;

import android.view.View;

public final class FocusListener2 implements View.OnFocusChangeListener {
    public final int style;

    public FocusListener2(int style) {
        this.style = style;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.style) {
            case 0:
                float scale = hasFocus ? 1.03f : 1.0f;
                view.animate().scaleX(scale).scaleY(scale).setDuration(150).start();
                view.setElevation(hasFocus ? 8.0f : 2.0f);
                return;
            case 1:
                float largeScale = hasFocus ? 1.1f : 1.0f;
                view.animate().scaleX(largeScale).scaleY(largeScale).setDuration(150).start();
                view.setElevation(hasFocus ? 16.0f : 6.0f);
                return;
            default:
                float defaultScale = hasFocus ? 1.05f : 1.0f;
                view.animate().scaleX(defaultScale).scaleY(defaultScale).setDuration(150).start();
                return;
        }
    }
}
