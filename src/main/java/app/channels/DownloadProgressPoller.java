/*
 * Polls DownloadManager for one download and keeps AppUpdater's progress dialog current until the
 * download ends. Each run queries the download by id and shows a percentage. It reposts itself on
 * the AppUpdater's handler every 800 ms until the status is finished or failed. On success it
 * stops, clears update_state and passes the file to installApk. On failure, an exception, a
 * missing row or a closing activity it stops and cleans up. The only constructor sets mode to 0.
 */
package app.channels;

import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.telsara.app.R;

import java.io.File;


public final class DownloadProgressPoller implements Runnable {
    @Override
    public final void run() {
        AppUpdater appUpdater;
        int progress;
        switch (this.mode) {
            case 0: {
                appUpdater = (AppUpdater) this.owner;
                final Activity activity = appUpdater.activity;
                // Once the activity is finishing or destroyed, the poller only cancels itself and
                // does no dialog work on that activity.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    try {
                        final DownloadManager downloadManager = (DownloadManager) this.manager;
                        final DownloadManager.Query filterById = new DownloadManager.Query();
                        filterById.setFilterById(this.downloadId);
                        final Cursor query = downloadManager.query(filterById);
                        // If there is no row for the id, the poller dismisses the dialog and
                        // returns without reposting, which ends the loop.
                        if (!query.moveToFirst()) {
                            query.close();
                            appUpdater.dismissProgressDialog();
                            break;
                        }
                        final long long1 = query.getLong(query.getColumnIndexOrThrow("bytes_so_far"));
                        final long long2 = query.getLong(query.getColumnIndexOrThrow("total_size"));
                        final int int1 = query.getInt(query.getColumnIndexOrThrow("status"));
                        query.close();
                        // The percentage is computed only once total_size is positive, and until
                        // then the previous message stays. For example, 3,500,000 of 7,000,000
                        // bytes gives 3,500,000 * 100 / 7,000,000 = 50. Multiplying before
                        // dividing keeps integer division from flooring every partial ratio to 0.
                        if (long2 > 0L) {
                            progress = (int) (long1 * 100L / long2);
                            final AlertDialog progressDialog = appUpdater.progressDialog;
                            if (progressDialog != null) {
                                final String string = activity.getString(R.string.update_progress, new Object[] { progress });
                                progressDialog.setMessage(string);
                            }
                        }
                        // status 8: download finished, 16: download failed
                        if (int1 != 8) {
                            if (int1 != 16) {
                                // Any other status, such as pending, running or paused, schedules
                                // this same runnable again after 800 ms, which keeps the loop
                                // going.
                                appUpdater.handler.postDelayed(this, 800L);
                            }
                            else {
                                AppUpdater.cancelProgressRunnable(appUpdater);
                                appUpdater.dismissProgressDialog();
                                appUpdater.showDownloadError();
                            }
                        }
                        else {
                            AppUpdater.cancelProgressRunnable(appUpdater);
                            appUpdater.dismissProgressDialog();
                            // Clearing update_state removes keys such as update_url and
                            // custom_message, which UpdateDialogTask reads, before the install
                            // starts.
                            activity.getSharedPreferences("update_state", 0).edit().clear().apply();
                            appUpdater.installApk((File)this.file);
                        }
                    }
                    catch (Exception ex3) {
                        // Any exception, including a missing column from getColumnIndexOrThrow,
                        // stops polling and removes the dialog instead of retrying.
                        Log.e("AppUpdater", "Progress poll error", ex3);
                        AppUpdater.cancelProgressRunnable(appUpdater);
                        appUpdater.dismissProgressDialog();
                    }
                }
                else {
                    AppUpdater.cancelProgressRunnable(appUpdater);
                }
                return;
            }
        }
    }

    @Override
    public String toString() {
        String str;
        switch (this.mode) {
            default: {
                str = super.toString();
                break;
            }
        }
        return str;
    }

    public final Object file;
    public final Object owner;
    public final int mode;
    public final long downloadId;
    public final Object manager;

    public DownloadProgressPoller(final AppUpdater owner, final DownloadManager manager, final long downloadId, final File file) {
        this.mode = 0;
        this.owner = owner;
        this.manager = manager;
        this.downloadId = downloadId;
        this.file = file;
    }

}
