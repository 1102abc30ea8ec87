/*
 * Handles an update dialog button by mode, acting on its AppUpdater. Modes 0 and 2 call
 * exitToWebsite, and modes 1 and 3 close the task's activities. Any other mode opens the system
 * settings screen where the user can allow this app to install unknown apps.
 */
package app.channels;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppUpdater appUpdater;
        switch (this.mode) {
            case 0: {
                appUpdater = this.owner;
                appUpdater.exitToWebsite();
                break;
            }
            case 1: {
                appUpdater = this.owner;
                appUpdater.activity.finishAffinity();
                break;
            }
            case 2: {
                appUpdater = this.owner;
                appUpdater.exitToWebsite();
                break;
            }
            case 3: {
                appUpdater = this.owner;
                appUpdater.activity.finishAffinity();
                break;
            }
            default: {
                final AppUpdater appUpdater2;
                appUpdater2 = this.owner;
                final Activity activity = appUpdater2.activity;
                // The data URI names this app's own package, for example package:com.example.app,
                // so the settings screen targets this app's permission entry.
                final Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                final StringBuilder sb = new StringBuilder();
                sb.append("package:");
                sb.append(appUpdater2.activity.getPackageName());
                intent.setData(Uri.parse(sb.toString()));
                activity.startActivity(intent);
                break;
            }
        }
    }

    public final AppUpdater owner;
    public final int mode;

    public UpdateDialogClickListener(AppUpdater appUpdater, int i) {
        this.mode = i;
        this.owner = appUpdater;
    }
}
