/*
 * Backs InsertionOrderCache with an insertion-ordered LinkedHashMap that drops its oldest entry
 * once it holds more than the owner's maxSize. The view and size overrides pass straight through
 * the get methods to LinkedHashMap's own results.
 */
package com.alravo.core.utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class InsertionOrderCache$map$1 extends LinkedHashMap<Object, Object> {
    final InsertionOrderCache this$0;

    public InsertionOrderCache$map$1(InsertionOrderCache this$0) {
        // accessOrder false keeps insertion order, so reading or re-putting an existing key does
        // not delay its eviction.
        super(16, 0.75f, false);
        this.this$0 = this$0;
    }

    @Override
    public final Set<Map.Entry<Object, Object>> entrySet() {
        return getEntries();
    }

    // Evicts the oldest entry once the cache grows past its limit and tells the owner about it
    @Override
    public boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        int size = size();
        InsertionOrderCache insertionOrderCache = this.this$0;
        // Runs after each new key; with maxSize 3 the fourth key gives size 4 and evicts the
        // first, with onEvicted called while that entry is still mapped.
        boolean evict = size > insertionOrderCache.maxSize;
        if (evict && eldest != null) {
            insertionOrderCache.onEvicted(eldest.getKey(), eldest.getValue());
        }
        return evict;
    }

    @Override
    public final Set<Object> keySet() {
        return getKeys();
    }

    @Override
    public final int size() {
        return getSize();
    }

    @Override
    public final Collection<Object> values() {
        return getValues();
    }

    public Set<Map.Entry<Object, Object>> getEntries() {
        return super.entrySet();
    }

    public Set<Object> getKeys() {
        return super.keySet();
    }

    public int getSize() {
        return super.size();
    }

    public Collection<Object> getValues() {
        return super.values();
    }
}
