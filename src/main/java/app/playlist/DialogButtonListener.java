/*
 * Dialog button handler whose action depends on mode: 0 opens the URL in a viewing activity, 1
 * hands it to Downloader, and any other value opens it and then closes the app's task stack with
 * finishAffinity.
 */
package app.playlist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String url;
    public final int mode;

    public DialogButtonListener(Activity activity, String url, int mode) {
        this.activity = activity;
        this.url = url;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // Failures to start a viewer for the URL are swallowed, so the click never
                // crashes.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {}
                break;
            case 1:
                new Downloader(activity).download(url);
                break;
            default:
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {}
                // Runs even when opening the URL failed.
                activity.finishAffinity();
                break;
        }
    }
}
