package app.channels;

import app.sync.TaskExecutor;
import app.sync.TaskRequest;

/**
 * DownloadProgressPoller's mode 1, moved aside: a scheduled-task runnable of a library (gRPC's
 * SynchronizationContext) whose classes (app.sync.TaskExecutor, TaskRequest, app.tasks.ScheduledTask)
 * no file declares. Nothing in the app builds it, so this file stays out of the build.
 */
final class DownloadProgressPollerLibraryParts {
    // run(), default case
            default: {
                ((TaskExecutor)this.file).execute((TaskRequest)this.owner);
                break;
            }
    // toString(), case 1
            case 1: {
                final StringBuilder sb = new StringBuilder();
                sb.append(((app.tasks.ScheduledTask)this.manager).toString());
                sb.append("(scheduled in SynchronizationContext with delay of ");
                sb.append(this.downloadId);
                sb.append(")");
                str = sb.toString();
                break;
            }
    public DownloadProgressPoller(final TaskExecutor file, final TaskRequest owner, final app.tasks.ScheduledTask manager, final long downloadId) {
        this.mode = 1;
        this.file = file;
        this.owner = owner;
        this.manager = manager;
        this.downloadId = downloadId;
    }
}
