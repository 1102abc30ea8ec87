package common;

import com.telsara.app.util.TurboProxyManager;

/**
 * The proxy's own jobs as Runnables: kind 0 is its accept loop (the "turbo-accept" thread that
 * startProxyServer starts), kind 1 the cleanup that stopProxy queues on the session thread.
 */
public final class ManagerTask implements Runnable {
    private final TurboProxyManager manager;
    private final int kind;

    public ManagerTask(TurboProxyManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            manager.runAcceptLoop();
        } else {
            manager.runStopProxy();
        }
    }
}
