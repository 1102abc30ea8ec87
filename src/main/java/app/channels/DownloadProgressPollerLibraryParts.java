package app.channels;

import app.sync.TaskExecutor;
import app.sync.TaskRequest;

/**
 * DownloadProgressPoller's mode 1, moved aside: a scheduled-task runnable of a library (gRPC's
 * SynchronizationContext) whose classes (app.sync.TaskExecutor, TaskRequest, app.tasks.ScheduledTask)
 * no file declares. Nothing in the app builds it, so this file stays out of the build.
 */
final class DownloadProgressPollerLibraryParts implements Runnable {
    public final Object file;
    public final Object owner;
    public final int mode;
    public final long downloadId;
    public final Object manager;

    // run(), default case
    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                ((TaskExecutor)this.file).execute((TaskRequest)this.owner);
                break;
            }
        }
    }

    // toString(), case 1
    @Override
    public String toString() {
        String str;
        switch (this.mode) {
            case 1: {
                final StringBuilder sb = new StringBuilder();
                sb.append(((app.tasks.ScheduledTask)this.manager).toString());
                sb.append("(scheduled in SynchronizationContext with delay of ");
                sb.append(this.downloadId);
                sb.append(")");
                str = sb.toString();
                break;
            }
            default: {
                str = super.toString();
                break;
            }
        }
        return str;
    }

    public DownloadProgressPollerLibraryParts(final TaskExecutor file, final TaskRequest owner, final app.tasks.ScheduledTask manager, final long downloadId) {
        this.mode = 1;
        this.file = file;
        this.owner = owner;
        this.manager = manager;
        this.downloadId = downloadId;
    }
}
