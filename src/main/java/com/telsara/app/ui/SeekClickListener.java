/*
 * Sends one of five offset changes to VodPlayerActivity.onSeekStep along with the captured text
 * and edit views, with mode choosing the step.
 */
package com.telsara.app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

// Click listeners for the offset step and reset buttons of VodPlayerActivity
public final class SeekClickListener implements View.OnClickListener {
    public final int mode;
    public final VodPlayerActivity activity;
    public final TextView timeView;
    public final EditText editText;

    /**
     * Both views are handed unchanged to onSeekStep in every mode.
     */
    public SeekClickListener(VodPlayerActivity activity, TextView textView, EditText editText, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.timeView = textView;
        this.editText = editText;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 to 3 map to -500, -100, reset and +100; any other mode, such as 4, applies +500.
        // The reset passes a step of 0 with the last flag set to true.
        switch (this.mode) {
            case 0: {
                this.activity.onSeekStep(this.timeView, this.editText, -500, false);
                break;
            }
            case 1: {
                this.activity.onSeekStep(this.timeView, this.editText, -100, false);
                break;
            }
            case 2: {
                this.activity.onSeekStep(this.timeView, this.editText, 0, true);
                break;
            }
            case 3: {
                this.activity.onSeekStep(this.timeView, this.editText, 100, false);
                break;
            }
            default: {
                this.activity.onSeekStep(this.timeView, this.editText, 500, false);
            }
        }
    }
}
