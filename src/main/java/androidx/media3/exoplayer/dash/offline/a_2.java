/*
 * Executor whose behaviour is fixed at construction: kind 0 runs each task at once on the calling
 * thread, and any other kind hands it to the shared task executor.
 */
package androidx.media3.exoplayer.dash.offline;

import java.util.concurrent.Executor;

import tasks.TaskExecutors;

public final class a_2 implements Executor {
    public final int kind;

    public a_2(int i) {
        this.kind = i;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.kind) {
            case 0:
                runnable.run();
                return;
            default:
                TaskExecutors.getInstance().delegate.executor.execute(runnable);
                return;
        }
    }
}
