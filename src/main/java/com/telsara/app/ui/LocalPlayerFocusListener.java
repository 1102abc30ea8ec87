/*
 * Focus change listener that forwards the view and its new focus state to one of two
 * LocalPlayerActivity search handlers. Type 0 goes to onSearchFocusStyle and every other type to
 * onSearchFocusChanged.
 */
package com.telsara.app.ui;

import android.view.View;

public final class LocalPlayerFocusListener implements View.OnFocusChangeListener {
    public final int type;

    public final LocalPlayerActivity activity;

    public LocalPlayerFocusListener(LocalPlayerActivity localPlayerActivity, int type) {
        this.type = type;
        activity = localPlayerActivity;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.type) {
            case 0:
                // hasFocus is passed through for both gaining and losing focus.
                LocalPlayerActivity.onSearchFocusStyle(activity, view, hasFocus);
                return;
            default:
                LocalPlayerActivity.onSearchFocusChanged(activity, view, hasFocus);
                return;
        }
    }
}
