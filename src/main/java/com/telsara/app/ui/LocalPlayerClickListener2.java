/*
 * Click listener for the audio offset controls of LocalPlayerActivity. The type picks nudging
 * back, nudging forward or resetting, and each action gets the activity, the label and the clicked
 * view.
 */
package com.telsara.app.ui;

import android.view.View;
import android.widget.TextView;

public final class LocalPlayerClickListener2 implements View.OnClickListener {
    public final int type;

    public final LocalPlayerActivity activity;

    public final TextView label;

    public LocalPlayerClickListener2(LocalPlayerActivity localPlayerActivity, TextView textView, int type) {
        this.type = type;
        activity = localPlayerActivity;
        label = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                LocalPlayerActivity.nudgeAudioOffsetBack(activity, label, view);
                return;
            case 1:
                LocalPlayerActivity.nudgeAudioOffsetForward(activity, label, view);
                return;
            // Every type other than 0 and 1 resets, so an unexpected value never fails.
            default:
                LocalPlayerActivity.resetAudioOffset(activity, label, view);
                return;
        }
    }
}
