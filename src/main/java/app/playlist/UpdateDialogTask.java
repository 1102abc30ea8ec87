/*
 * Shows one of three blocking dialogs on the activity, chosen by mode: 0 warns that the build is
 * unofficial, 1 says the app is unavailable, and any other value asks for an update. Each reads
 * the "update_state" preferences, cannot be dismissed except through its buttons, and wires those
 * buttons to DialogButtonListener and ExitClickListener with a mode code each.
 */
package app.playlist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.telsara.app.R;
import com.telsara.app.ui.MessageFormatter;

public final class UpdateDialogTask implements Runnable {

    public final Activity activity;
    public final String url;
    public final int mode;


    public UpdateDialogTask(Activity activity, String url, int mode) {
        this.activity = activity;
        this.url = url;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode){
            case 0:
                // Showing a dialog over a finishing or destroyed activity fails, so the task does
                // nothing then.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                // Mode 0 is MODE_PRIVATE, the same file the other branches open.
                SharedPreferences updatePrefs = activity.getSharedPreferences("update_state", 0);
                String customMsg = updatePrefs.getString("custom_message", null);

                // A stored "custom_message" replaces the default text entirely, and the URL is
                // then not added to it.
                String message = (customMsg != null)
                        ? customMsg
                        : MessageFormatter.format("This version of the app is not an official release.\n\nDownload from: ", url);

                // The positive button uses mode 2, opening the URL and then closing the app's task
                // stack.
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("⚠️ Unauthorized App")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Download Official App", new DialogButtonListener(activity, url, 2))
                        .setNegativeButton("Exit", new ExitClickListener(activity, 4))

                        .show();
                break;
            case 1:
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                SharedPreferences prefs = activity.getSharedPreferences("update_state", 0);
                String customMessage = prefs.getString("custom_message", null);
                String defaultMessage = "The app is temporarily unavailable.\n\nVisit: ";
                String fullMessage = (customMessage != null) ? customMessage : MessageFormatter.format(defaultMessage, url);

                // Here mode 0 only opens the URL and leaves the app running.
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("🔒 App Unavailable")
                        .setMessage(fullMessage)
                        .setCancelable(false)
                        .setPositiveButton("Visit Website", new DialogButtonListener(activity, url, 0))
                        .setNegativeButton("Exit", new ExitClickListener(activity, 2))
                        .show();
                break;
            default:
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                SharedPreferences statePrefs = activity.getSharedPreferences("update_state", Context.MODE_PRIVATE);
                // A stored "update_url" takes precedence over the url passed in.
                String downloadUrl = statePrefs.getString("update_url", null);
                if (downloadUrl == null) downloadUrl = url ; // fallback

                // Mode 1 hands the link to Downloader instead of opening it.
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle(activity.getString(R.string.update_title))
                        .setMessage(activity.getString(R.string.update_message))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.update_action), new DialogButtonListener(activity, downloadUrl, 1))
                        .setNegativeButton("Exit", new ExitClickListener(activity, 3))
                        .show();

                break;
        }

    }
}
