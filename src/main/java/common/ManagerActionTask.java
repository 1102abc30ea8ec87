package common;

import com.telsara.app.util.TurboProxyManager;

import java.net.Socket;

/**
 * A proxy job on one value: kind 8 closes the session of a turbo stream (closeSession queues it on
 * the session thread), kind 9 answers one accepted connection (the accept loop hands it to the
 * request pool).
 */
public final class ManagerActionTask implements Runnable {
    private final int kind;
    private final TurboProxyManager manager;
    private final Object value;

    public ManagerActionTask(int kind, TurboProxyManager manager, Object value) {
        this.kind = kind;
        this.manager = manager;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 8) {
            manager.runCloseSession((String) value);
        } else {
            manager.runHandleRequest((Socket) value);
        }
    }
}
