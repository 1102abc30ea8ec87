/*
 * Fans lifecycle callbacks out to a set of observers. The set is backed by a WeakHashMap, so an
 * observer that nothing else references can be collected without being removed explicitly. Each
 * callback takes a snapshot list from CollectionUtils and walks it by index, instead of iterating
 * the weak set itself.
 */
package app.transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import app.lifecycle.LifecycleObserver;

import app.util.CollectionUtils;

public final class LifecycleBroadcaster implements LifecycleListener {
    /**
     * Callers register or unregister observers by mutating this set directly; duplicates are
     * ignored because it is a set.
     */
    public final Set<LifecycleObserver> listeners =
            Collections.newSetFromMap(new WeakHashMap<LifecycleObserver, Boolean>());

    @Override
    public void onDestroy() {
        // Iterating the returned list means the weak set is not iterated while observers run. The
        // count is fixed before the loop, so a snapshot of three observers yields exactly three
        // onDestroy calls.
        ArrayList<LifecycleObserver> listenersCopy = CollectionUtils.snapshot(listeners);
        int i = 0;
        int listenersCount = listenersCopy.size();
        while (i < listenersCount) {
            LifecycleObserver lifecycleObserver = listenersCopy.get(i);
            i++;
            lifecycleObserver.onDestroy();
        }
    }

    @Override
    public void onStart() {
        ArrayList<LifecycleObserver> listenersCopy = CollectionUtils.snapshot(listeners);
        int i = 0;
        int listenersCount = listenersCopy.size();
        while (i < listenersCount) {
            LifecycleObserver lifecycleObserver = listenersCopy.get(i);
            i++;
            lifecycleObserver.onStart();
        }
    }

    @Override
    public void onStop() {
        ArrayList<LifecycleObserver> listenersCopy = CollectionUtils.snapshot(listeners);
        int i = 0;
        int listenersCount = listenersCopy.size();
        while (i < listenersCount) {
            LifecycleObserver lifecycleObserver = listenersCopy.get(i);
            i++;
            lifecycleObserver.onStop();
        }
    }
}
