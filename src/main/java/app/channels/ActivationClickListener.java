/*
 * Handles a view click in one of two ways chosen by the mode given to the constructor. Mode 0
 * opens ActivationActivity from the held activity, and any other mode calls finishAffinity to
 * close that activity and the ones below it in its task.
 */
package app.channels;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.telsara.app.ActivationActivity;

public final class ActivationClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View w) {
        switch (this.mode) {
            case 0: {
                final Activity hostActivity;
                hostActivity = this.activity;
                try {
                    final Intent intent = new Intent(hostActivity, ActivationActivity.class);
                    hostActivity.startActivity(intent);
                } catch (Exception e) {
                    // If the screen cannot be started, the failure is logged and swallowed, so the
                    // click does nothing visible instead of crashing.
                    Log.e("AdBlockerDetector", "Error opening activation screen", e);
                }
                break;
            }
            default: {
                this.activity.finishAffinity();
                break;
            }
        }
    }

    public final AppCompatActivity activity;
    public final int mode;

    public ActivationClickListener(AppCompatActivity appCompatActivity, int i) {
        this.mode = i;
        this.activity = appCompatActivity;
    }
}
