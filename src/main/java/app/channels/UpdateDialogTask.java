/*
 * Shows one of three non-cancelable dialogs on an activity when run, chosen by mode. Mode 0 shows
 * an unauthorized-app warning, mode 1 an unavailable notice, and any other mode an update prompt.
 * Each first checks that the activity is not finishing or destroyed. It then reads update_state
 * for a message or URL that overrides the defaults, and wires its buttons to DialogButtonListener
 * and AppUpdateDialogListener. Because setCancelable is false, back presses and outside taps do
 * not close the dialogs, and the user must choose a button.
 */
package app.channels;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.telsara.app.R;

public final class UpdateDialogTask implements Runnable {
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final Activity activity;
                activity = this.activity;
                // When the activity is going away, no dialog is built and nothing is retried
                // later.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    final SharedPreferences sharedPreferences = activity.getSharedPreferences("update_state", 0);
                    final String string = this.url;
                    // A stored custom_message replaces the whole default text. The default, with
                    // the URL appended, is built only when the key is absent.
                    String message = sharedPreferences.getString("custom_message", null);
                    if (message == null) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append("This version of the app is not an official release.\n\nDownload from: ");
                        sb.append(string);
                        message = sb.toString();
                    }
                    // Download opens the URL and then closes the task (listener mode 2), and Exit
                    // closes the task (mode 4).
                    new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle("\u26a0\ufe0f Unauthorized App").setMessage(message).setCancelable(false).setPositiveButton("Download Official App", new DialogButtonListener(activity, string, 2)).setNegativeButton("Exit", new AppUpdateDialogListener(activity, 4)).show();
                    break;
                }
                break;
            }
            case 1: {
                final Activity activity;
                activity = this.activity;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    final SharedPreferences sharedPreferences2 = activity.getSharedPreferences("update_state", 0);
                    final String string2 = this.url;
                    String s = sharedPreferences2.getString("custom_message", null);
                    if (s == null) {
                        final StringBuilder sb2 = new StringBuilder();
                        sb2.append("The app is temporarily unavailable.\n\nVisit: ");
                        sb2.append(string2);
                        s = sb2.toString();
                    }
                    // Visit Website only opens the URL (mode 0) and leaves the app running, while
                    // Exit closes the task (mode 2).
                    new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle("\ud83d\udd12 App Unavailable").setMessage(s).setCancelable(false).setPositiveButton("Visit Website", new DialogButtonListener(activity, string2, 0)).setNegativeButton("Exit", new AppUpdateDialogListener(activity, 2)).show();
                    break;
                }
                break;
            }
            default: {
                final Activity activity;
                activity = this.activity;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    String url;
                    // A stored update_url takes precedence over the URL given to the constructor.
                    // The chosen URL is the one DialogButtonListener mode 1 downloads.
                    if ((url = activity.getSharedPreferences("update_state", 0).getString("update_url", null)) == null) {
                        url = this.url;
                    }
                    new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle(activity.getString(R.string.update_title)).setMessage(activity.getString(R.string.update_message)).setCancelable(false).setPositiveButton(activity.getString(R.string.update_action), new DialogButtonListener(activity, url, 1)).setNegativeButton("Exit", new AppUpdateDialogListener(activity, 3)).show();
                    break;
                }
                break;
            }
        }
    }

    public final Activity activity;
    public final int mode;
    public final String url;

    public UpdateDialogTask(Activity activity, String s, int i) {
        this.mode = i;
        this.activity = activity;
        this.url = s;
    }
}
