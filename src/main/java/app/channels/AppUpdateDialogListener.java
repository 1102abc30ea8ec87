/*
 * Routes a dialog button press by mode. Modes 0 and 1 pass the activity, dialog and button index
 * to AppUpdater's primary and secondary handlers, and every other mode closes the task's
 * activities with finishAffinity.
 */
package app.channels;

import android.app.Activity;
import android.content.DialogInterface;


public final class AppUpdateDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0: {
                AppUpdater.onPrimaryAction(this.activity, dialogInterface, i);
                break;
            }
            case 1: {
                AppUpdater.onSecondaryAction(this.activity, dialogInterface, i);
                break;
            }
            case 2: {
                this.activity.finishAffinity();
                break;
            }
            case 3: {
                this.activity.finishAffinity();
                break;
            }
            // Modes 2, 3 and any unlisted value act the same. UpdateDialogTask passes 2, 3 and 4
            // for its Exit buttons.
            default: {
                this.activity.finishAffinity();
                break;
            }
        }
    }

    public final int mode;
    public final Activity activity;

    public AppUpdateDialogListener(Activity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }
}
