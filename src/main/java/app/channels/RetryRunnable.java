/*
 * Reports a failed download through the owning AppUpdater when run. Mode 0 only calls
 * showDownloadError, and any other mode first dismisses the progress dialog and then shows the
 * error.
 */
package app.channels;

public final class RetryRunnable implements Runnable {
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.owner.showDownloadError();
                break;
            }
            default: {
                AppUpdater appUpdater;
                appUpdater = this.owner;
                appUpdater.dismissProgressDialog();
                appUpdater.showDownloadError();
                break;
            }
        }
    }

    public final AppUpdater owner;
    public final int mode;

    public RetryRunnable(AppUpdater appUpdater, int i) {
        this.mode = i;
        this.owner = appUpdater;
    }
}
