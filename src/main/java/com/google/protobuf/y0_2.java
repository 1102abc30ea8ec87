/*
 * Holds a list of strings whose elements may be stored as String, l_2 or byte[], and converts them
 * to String only when they are read. get decodes an element and, when the source passes its check,
 * writes the String back so later reads skip decoding. remove and set convert the element they
 * displace in the same way but cache nothing. Every mutator runs the inherited b() before touching
 * q, and all except set then bump modCount. Y and F expose the raw elements, and q(int) copies
 * them into a larger list.
 */
package com.google.protobuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public final class y0_2 extends d_2 implements z0_2, RandomAccess {
    // Builds an empty, immutable instance when the class is loaded
    static {
        new y0_2();
    }

    /**
     * Backing store that mixes String, l_2 and byte[] entries, so callers read through get, or
     * through Y when they want the raw form.
     */
    public final List q;

    /**
     * Backed by Collections.EMPTY_LIST, so any add that reaches q, including through r, throws
     * UnsupportedOperationException.
     */
    public y0_2() {
        super(false);
        this.q = Collections.EMPTY_LIST;
    }

    /**
     * Uses arrayList itself as q, so changes made through either reference show in the other.
     */
    public y0_2(ArrayList arrayList) {
        super(true);
        this.q = arrayList;
    }

    @Override
    public final List F() {
        // Read-only view over q's raw elements: writes through it throw
        // UnsupportedOperationException, but later changes to q show through.
        return Collections.unmodifiableList(this.q);
    }

    @Override
    public final z0_2 U() {
        return this.e ? new l2_2(this) : this;
    }

    @Override
    public final Object Y(int i) {
        // Returns the raw element with no String conversion and no caching, so the result may be a
        // String, an l_2 or a byte[].
        return this.q.get(i);
    }

    @Override
    public final void add(int i, Object obj) {
        // The cast runs before b(), so a non-String argument fails with ClassCastException and
        // leaves the list untouched.
        String str = (String) obj;
        b();
        this.q.add(i, str);
        this.modCount++;
    }

    @Override
    public final boolean addAll(Collection collection) {
        // Appends at the end by delegating to addAll(int, Collection), which makes the b() call
        // and the modCount update.
        return addAll(this.q.size(), collection);
    }

    public y0_2(int i) {
        // Starts with an empty ArrayList of capacity i; a negative i makes ArrayList throw
        // IllegalArgumentException.
        this(new ArrayList(i));
    }

    @Override
    public final void clear() {
        b();
        this.q.clear();
        this.modCount++;
    }

    @Override
    public final Object get(int i) {
        List list = this.q;
        Object remove = list.get(i);
        if (remove instanceof String) {
            return (String) remove;
        }
        // An l_2 is replaced by its decoded string only when bytes.i() is true; otherwise every
        // call decodes it again.
        if (remove instanceof l_2) {
            l_2 bytes = (l_2) remove;
            String stringUtf8 = bytes.n();
            if (bytes.i()) {
                // The cache write goes straight to q and skips b() and modCount, since the String
                // content the list shows does not change.
                list.set(i, stringUtf8);
            }
            return stringUtf8;
        }
        // Raw bytes are decoded and cached only when they are valid UTF-8
        byte[] bArr = (byte[]) remove;
        // Decoding with u0_2.a happens before the check, so an element that fails the check is
        // still returned as text, just not cached.
        String str = new String(bArr, u0_2.a);
        if (t2_2.a.t(bArr, 0, bArr.length)) {
            list.set(i, str);
        }
        return str;
    }

    @Override
    public final t0_2 q(int i) {
        List list = this.q;
        // Only growth is allowed: with size 3, q(10) returns a new list of capacity 10 holding the
        // same 3 raw elements, while q(2) throws.
        if (i >= list.size()) {
            ArrayList arrayList = new ArrayList(i);
            arrayList.addAll(list);
            return new y0_2(arrayList);
        }
        throw new IllegalArgumentException();
    }

    @Override
    public final void r(l_2 bytes) {
        b();
        // Stores the l_2 unconverted; get decodes it on its first read.
        this.q.add(bytes);
        this.modCount++;
    }

    @Override
    public final Object remove(int i) {
        b();
        Object remove = this.q.remove(i);
        this.modCount++;
        // The removed element is converted to String without caching, since it is no longer in the
        // list.
        if (remove instanceof String) {
            return (String) remove;
        }
        return remove instanceof l_2 ? ((l_2) remove).n() : new String((byte[]) remove, u0_2.a);
    }

    @Override
    public final Object set(int i, Object obj) {
        String str = (String) obj;
        b();
        Object obj2 = this.q.set(i, str);
        // Only the old value is converted, and the new String is stored as it is. modCount stays
        // put because replacing an element leaves the size unchanged.
        if (obj2 instanceof String) {
            return (String) obj2;
        }
        return obj2 instanceof l_2 ? ((l_2) obj2).n() : new String((byte[]) obj2, u0_2.a);
    }

    @Override
    public final int size() {
        return this.q.size();
    }

    @Override
    public final boolean addAll(int i, Collection collection) {
        b();
        // For another z0_2, its F view is copied instead, so entries keep the raw form that F
        // exposes.
        if (collection instanceof z0_2) {
            collection = ((z0_2) collection).F();
        }
        boolean addAll = this.q.addAll(i, collection);
        this.modCount++;
        return addAll;
    }
}
