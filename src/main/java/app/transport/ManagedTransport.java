/*
 * One class serving several roles chosen by constructor, where mode decides what guard, pending
 * and shutdown mean. In mode 5, guard and pending are weak and strong request sets, and shutdown
 * is reported as a pause flag. In mode 2, they hold a connection manager and handle, and shutdown
 * must be set before termination. In the other modes, guard is a lock and pending holds a ping
 * future or a listener queue.
 */
package app.transport;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.tasks.Task;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledFuture;

import app.channel.ChannelEntry;
import app.channel.Status;
import app.compat.ModernHelper;
import app.config.ServiceConfig;
import app.connection.ClientTransport;
import app.connection.ConnectionHandle;
import app.connection.ConnectionInfo;
import app.connection.ConnectionManager;
import app.connection.ConnectionTask;
import app.connection.ShutdownTask;
import app.connection.TerminationTask;
import app.http.HttpClientHolder;
import app.support.LocaleWrapper;
import app.tasks.DownloadGroup;
import app.util.ServiceWrapper;

public class ManagedTransport implements ClientTransport {
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully built
     * instance.
     */
    public static volatile ManagedTransport sInstance;
    public final int mode;
    public final Object guard;
    public Object pending;
    public boolean shutdown;

    /**
     * Only the application context is kept, so the singleton does not hold on to the caller's
     * context.
     */
    public static ManagedTransport getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ManagedTransport.class) {
                if (sInstance == null) {
                    sInstance = new ManagedTransport(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Any mode other than 5 leaves pending null, which addListener and drainPending rely on to
     * create the queue lazily.
     */
    public ManagedTransport(int mode) {
        this.mode = mode;
        switch (mode) {
            case 5:
                // request tracking: guard holds the weakly held requests, pending the strongly held ones
                guard = Collections.newSetFromMap(new WeakHashMap<>());
                pending = new HashSet<>();
                return;
            default:
                guard = new Object();
                return;
        }
    }

    public ManagedTransport(int mode, Object guard) {
        this.mode = mode;
        this.guard = guard;
    }

    /**
     * Mode 0 singleton constructor. guard holds a ModernHelper on SDK 24 or above and a
     * LegacyHelper below that, both wired to the same queue and callback.
     */
    public ManagedTransport(Context context) {
        mode = 0;
        pending = new HashSet<>();
        ServiceConfig config = new ServiceConfig(context, false);
        ServiceWrapper queue = new ServiceWrapper(config);
        TransportCallback callback = new TransportCallback(this);
        guard = Build.VERSION.SDK_INT >= 24
            ? new ModernHelper(queue, callback)
            : new LegacyHelper(context, queue, callback);
    }

    /**
     * The shutdown, startShutdown and transportTerminated2 methods cast pending and guard back to
     * these two types, so they only work on instances built here.
     */
    public ManagedTransport(ConnectionManager manager, ConnectionHandle handle) {
        mode = 2;
        pending = manager;
        shutdown = false;
        guard = handle;
    }

    /**
     * Mode 5 only. A null request counts as removed. Both removals always run, so the request
     * leaves both sets, and it is cleared only if either set held it.
     */
    public boolean removeRequest(HttpClientHolder request) {
        if (request == null) {
            return true;
        }
        final boolean removed = ((Set) guard).remove(request);
        final boolean completed = ((HashSet) pending).remove(request);
        final boolean found = removed || completed;
        if (found) {
            request.clear();
        }
        return found;
    }

    public boolean isActive() {
        return false;
    }

    public void onReady() {
        // no-op
    }

    /**
     * Once shutdown is set, a late future is ignored; the check and the store share the guard
     * lock.
     */
    public void setPingFuture(ScheduledFuture pingFuture) {
        synchronized (guard) {
            if (!shutdown) {
                pending = pingFuture;
            }
        }
    }

    public void onIdle() {
        // no-op
    }

    public void onTerminated() {
        // no-op
    }

    public void onWindowUpdate(int streamId) {
        // no-op
    }

    public void onInUseChanged(boolean inUse) {
        // no-op
    }

    public void onAuthChanged(boolean authed) {
        // no-op
    }

    public void startShutdown(boolean now) {
        ConnectionManager mgr = (ConnectionManager) pending;
        ConnectionHandle handle = (ConnectionHandle) guard;
        mgr.executor.execute(new ConnectionTask(0, mgr, handle, now));
    }

    /**
     * shutdown is set before the ShutdownTask is posted, which is what lets transportTerminated2
     * pass its state check.
     */
    public void shutdown(Status status) {
        ConnectionManager mgr = (ConnectionManager) pending;
        ConnectionHandle handle = (ConnectionHandle) guard;
        mgr.logger.log(
                2,
                "{0} SHUTDOWN with {1}",
                handle.getId(),
                ConnectionManager.describe(status));
        shutdown = true;
        mgr.executor.execute(new ShutdownTask(16, this, status));
    }

    public void transportTerminated2() {
        LocaleWrapper.checkState(shutdown, "transportShutdown() must be called before transportTerminated().");
        ConnectionManager mgr = (ConnectionManager) pending;
        ConnectionHandle handle = (ConnectionHandle) guard;
        mgr.logger.log(2, "{0} Terminated", handle.getId());
        // Drops this connection's stream entry, keyed by the handle's streamId.
        ChannelEntry entry = (ChannelEntry) mgr.registry.streams.remove(Long.valueOf(handle.getId().streamId));
        mgr.executor.execute(new ConnectionTask(0, mgr, (ConnectionInfo)handle, false));
        Iterator iterator = mgr.activeStreams.iterator();
        // With no active streams left, termination is handed to the executor as a TerminationTask.
        if (!iterator.hasNext()) {
            mgr.executor.execute(new TerminationTask(this, 1));
            return;
        }
        if (iterator.next() == null) {
            handle.getAttributes();
            throw new NullPointerException();
        }
        throw new ClassCastException();
    }

    /**
     * The queue is created on first use under the same lock that drainPending polls with.
     */
    public void addListener(DownloadGroup listener) {
        synchronized (guard) {
            if (pending == null) {
                pending = new ArrayDeque<>();
            }
            ((ArrayDeque<DownloadGroup>)pending).add(listener);
        }
    }

    /**
     * shutdown acts as a "draining" flag, so only one caller drains at a time; a second call
     * returns at once, and its listeners are picked up by the running loop. Listeners are called
     * outside the lock, so other threads can enqueue meanwhile. With two queued listeners, both
     * receive result, then an empty poll clears the flag.
     */
    public void drainPending(Task result) {
        synchronized (guard) {
            if (pending == null) {
                return;
            }
            if (shutdown) {
                return;
            }
            shutdown = true;
        }
        while (true) {
            DownloadGroup listener;
            synchronized (guard) {
                listener = ((ArrayDeque<DownloadGroup>)pending).poll();
                if (listener == null) {
                    shutdown = false;
                    return;
                }
            }
            listener.onComplete(result);
        }
    }
    
    @Override
    public String toString() {
        switch (mode) {
            case 5:
                // Reports the weak-set size only; strongly held requests in pending are not
                // counted.
                return super.toString() + "{" + "numRequests=" + ((Set) guard).size() + ", isPaused=" + shutdown + '}';
            default:
                return super.toString();
        }
    }
}
