/*
 * Insertion-ordered set capped at maxSize that, when full, discards its oldest elements to admit a
 * new one. add, addAll, remove and clear are synchronized on the set, and addAll goes through add
 * so every element passes the same size check.
 */
package com.alravo.core.utils;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.LinkedHashSet;

public final class LimitedLinkedHashSet<T> extends LinkedHashSet<T> {
    private final int maxSize;

    public LimitedLinkedHashSet(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public synchronized boolean addAll(Collection<? extends T> elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        boolean result = false;
        for (T element : elements) {
            if (add(element)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public final int size() {
        return getSize();
    }

    @Override
    public synchronized boolean add(T element) {
        // Drop the oldest entries until there is room for the new one; an element already present
        // takes no room
        while (!contains(element) && size() >= this.maxSize) {
            // With maxSize 2 and {a, b}, adding c removes a, leaving {b, c}; adding b again
            // removes nothing.
            remove(iterator().next());
        }
        return super.add(element);
    }

    @Override
    public synchronized boolean remove(Object element) {
        boolean result = super.remove(element);
        // Trims only if the set is already over maxSize; each removal re-enters this method.
        while (size() > this.maxSize) {
            remove(iterator().next());
        }
        return result;
    }

    public int getSize() {
        return super.size();
    }
}
