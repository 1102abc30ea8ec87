/*
 * Acts on a dialog button using a URL fixed at construction. Mode 0 opens the URL in whichever app
 * handles VIEW, mode 1 starts an in-app download through a new AppUpdater, and other modes open
 * the URL and then close the whole task. UpdateDialogTask creates these listeners with modes 0, 1
 * and 2.
 */
package app.channels;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0: {
                final Activity activity;
                activity = this.activity;
                final String url;
                url = this.url;
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                }
                catch (Exception ex) {}
                break;
            }
            case 1: {
                final AppUpdater appUpdater;
                appUpdater = new AppUpdater(this.activity);
                appUpdater.startDownload(this.url);
                break;
            }
            default: {
                final Activity activity;
                activity = this.activity;
                final String url;
                url = this.url;
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                }
                catch (Exception ex2) {}
                // finishAffinity runs even when the viewer failed to open, because the catch above
                // swallows the failure, so this button always leaves the app.
                activity.finishAffinity();
                break;
            }
        }
    }

    public final Activity activity;
    public final int mode;
    public final String url;

    public DialogButtonListener(Activity activity, String s, int i) {
        this.mode = i;
        this.activity = activity;
        this.url = s;
    }
}
