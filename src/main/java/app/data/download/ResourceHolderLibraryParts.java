package app.data.download;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import androidx.fragment.app.d1_2;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.inappmessaging.internal.InAppMessageStreamManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import l7.l1_2;

import org.xmlpull.v1.XmlPullParserException;

import util.LocaleWrapper;

/**
 * The library parts of {@link ResourceHolder}: every kind but 0 (Glide's request manager cache,
 * grouped LRU map and decode paths, ConstraintLayout's constraint set parsing, RxJava observers,
 * gRPC Attributes building, a Messenger send). They use package-private and obfuscated members of
 * those libraries, so they stay out of the build; nothing in the app calls them. Kind 0, the
 * watch_history DAO, stays in ResourceHolder.
 *
 * The meaning of both fields depends on kind, which the constructor sets. Kind 0 holds a database
 * and an EntityAdapter, 3 a subscriber and a processor, 4 a map with pending entries, 5 a group
 * ring head and a key map, 7 a source and a list, 8 two Rects, and 9 a manager map and a loader.
 * The plain int constructor gives other kinds an AtomicReference and a j.e_2. Each method casts
 * the fields to its own types, so calling it on another kind throws ClassCastException.
 */
public final class ResourceHolderLibraryParts implements v7.b_2 {
    public final int kind;
    public Object primary;
    public Object secondary;

    /**
     * Only kind is stored here; primary and secondary stay null.
     */
    public ResourceHolderLibraryParts(int kind, boolean delegate) {
        this.kind = kind;
    }

    @Override
    public void a(x7.a_2 disposable) {
        ((b8.d_2) this.secondary).c(disposable);
    }

    /**
     * Copies the current map's entries into the pending puts, then replaces primary with a new map
     * over them and clears secondary. Keys put earlier win over the current ones, and keys match
     * by reference rather than equals. With no pending puts, the current map is returned
     * unchanged.
     */
    public l7.b_2 toImmutableMap() {
        if (((IdentityHashMap) this.secondary) != null) {
            for (Object entry : ((l7.b_2) this.primary).a.entrySet()) {
                if (!((IdentityHashMap) this.secondary).containsKey(((Map.Entry) entry).getKey())) {
                    ((IdentityHashMap) this.secondary).put((l7.a_2) ((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
                }
            }
            this.primary = new l7.b_2((IdentityHashMap) this.secondary);
            this.secondary = null;
        }
        return (l7.b_2) this.primary;
    }

    /**
     * Removes and returns the value most recently offered for key, or null when its group is
     * empty. The group stays in the map even when emptied. Every call, hit or miss, moves the
     * group to the most recently used end.
     */
    public Object pollForKey(n2.h_2 key) {
        HashMap entries = (HashMap) this.secondary;
        n2.c_2 entry = (n2.c_2) entries.get(key);
        if (entry == null) {
            entry = new n2.c_2(key);
            entries.put(key, entry);
        } else {
            key.a();
        }
        // unlink the entry and relink it beside the head
        n2.c_2 neighbor = entry.d;
        neighbor.c = entry.c;
        entry.c.d = neighbor;
        n2.c_2 head = (n2.c_2) this.primary;
        entry.d = head;
        entry.c = head.c;
        entry.c.d = entry;
        entry.d.c = entry;
        ArrayList values = entry.b;
        int size = values != null ? values.size() : 0;
        if (size > 0) {
            return entry.b.remove(size - 1);
        }
        return null;
    }

    /**
     * Keeps one manager per Lifecycle, cached in primary. A cached manager is returned as it is,
     * without onStart. Only a newly created manager is started, and only when startImmediately is
     * set.
     */
    public com.bumptech.glide.o_2 getOrCreateRequestManager(Context context, com.bumptech.glide.c_2 glide, Lifecycle lifecycle, d1_2 fragmentManager, boolean startImmediately) {
        g3.n_2.a();
        g3.n_2.a();
        HashMap managers = (HashMap) this.primary;
        com.bumptech.glide.o_2 existing = (com.bumptech.glide.o_2) managers.get(lifecycle);
        if (existing != null) {
            return existing;
        }
        z2.h_2 lifecycleWrapper = new z2.h_2(lifecycle);
        com.bumptech.glide.o_2 created = ((z2.l_2) this.secondary).c(glide, lifecycleWrapper, new r4.a_2(), context);
        managers.put(lifecycle, created);
        // The listener is added only when a manager is created, so each lifecycle gets one.
        lifecycleWrapper.c(new z2.j_2(this, lifecycle));
        if (startImmediately) {
            created.onStart();
        }
        return created;
    }

    /**
     * Only the first id attribute on the current tag is used, and the method returns after storing
     * the set under that id. A tag with no id attribute stores nothing.
     */
    public void loadConstraintSet(Context context, XmlResourceParser parser) {
        q.n_2 constraintSet = new q.n_2();
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            if (attributeName != null && attributeValue != null && "id".equals(attributeName)) {
                int id;
                // For a value like @+id/main, the part after the slash is looked up. getIdentifier
                // returns 0 for an unknown name, which skips the numeric fallback, so the set is
                // stored under 0.
                if (attributeValue.contains("/")) {
                    String idName = attributeValue.substring(attributeValue.indexOf(47) + 1);
                    id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
                } else {
                    id = -1;
                }
                // Without a slash, the first character is dropped and the rest is parsed, so "x42"
                // gives 42. A non-numeric rest throws NumberFormatException, and a one-character
                // value keeps -1.
                if (id == -1) {
                    if (attributeValue.length() > 1) {
                        id = Integer.parseInt(attributeValue.substring(1));
                    } else {
                        Log.e("ConstraintLayoutStates", "error in parsing id");
                    }
                }
                try {
                    q.i_2 constraint = null;
                    parse:
                    for (int eventType = parser.getEventType(); eventType != 1; eventType = parser.next()) {
                        if (eventType == 0) {
                            parser.getName();
                        } else if (eventType == 2) {
                            switch (parser.getName()) {
                                case "Layout":
                                    // Child tags need an open Constraint, Guideline, Barrier or
                                    // ConstraintOverride. Outside one, they throw with the line
                                    // number.
                                    if (constraint == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + parser.getLineNumber());
                                    }
                                    constraint.d.a(context, Xml.asAttributeSet(parser));
                                    break;
                                case "Motion":
                                    if (constraint == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + parser.getLineNumber());
                                    }
                                    constraint.c.a(context, Xml.asAttributeSet(parser));
                                    break;
                                case "ConstraintOverride":
                                    constraint = q.n_2.d(context, Xml.asAttributeSet(parser), true);
                                    break;
                                case "PropertySet":
                                    if (constraint == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + parser.getLineNumber());
                                    }
                                    constraint.b.a(context, Xml.asAttributeSet(parser));
                                    break;
                                case "Transform":
                                    if (constraint == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + parser.getLineNumber());
                                    }
                                    constraint.e.a(context, Xml.asAttributeSet(parser));
                                    break;
                                case "Guideline":
                                    constraint = q.n_2.d(context, Xml.asAttributeSet(parser), false);
                                    constraint.d.a = true;
                                    break;
                                case "CustomMethod":
                                case "CustomAttribute":
                                    if (constraint == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + parser.getLineNumber());
                                    }
                                    q.b_2.a(context, parser, constraint.f);
                                    break;
                                case "Barrier":
                                    constraint = q.n_2.d(context, Xml.asAttributeSet(parser), false);
                                    constraint.d.h0 = 1;
                                    break;
                                case "Constraint":
                                    constraint = q.n_2.d(context, Xml.asAttributeSet(parser), false);
                                    break;
                                default:
                                    break;
                            }
                        } else if (eventType == 3) {
                            // Closing tags are matched case-insensitively, with Locale.ROOT so the
                            // result does not depend on the device language. Opening tags must
                            // match case exactly.
                            switch (parser.getName().toLowerCase(Locale.ROOT)) {
                                case "guideline":
                                case "constraint":
                                case "constraintoverride":
                                    // Storing the constraint and then clearing it makes a later
                                    // child tag that sits outside any constraint fail.
                                    constraintSet.c.put(constraint.a, constraint);
                                    constraint = null;
                                    break;
                                case "constraintset":
                                    break parse;
                                default:
                                    break;
                            }
                        }
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                ((SparseArray) this.secondary).put(id, constraintSet);
                return;
            }
        }
    }

    public void putDecodePaths(Class firstClass, Class secondClass, Class thirdClass, List paths) {
        // The put holds the lock of the map itself, so any other access to this map must take the
        // same lock to see a consistent state.
        synchronized (((j.e_2) this.secondary)) {
            ((j.e_2) this.secondary).put(new g3.l_2(firstClass, secondClass, thirdClass), paths);
        }
    }

    /**
     * Appends value to the group for key. A new group is linked at the end that
     * pollLeastRecentlyUsed visits first, while an existing group keeps its place.
     */
    public void offerToKey(n2.h_2 key, Object value) {
        HashMap entries = (HashMap) this.secondary;
        n2.c_2 entry = (n2.c_2) entries.get(key);
        if (entry == null) {
            entry = new n2.c_2(key);
            entry.d = entry;
            n2.c_2 head = (n2.c_2) this.primary;
            entry.d = head.d;
            entry.c = head;
            head.d = entry;
            entry.d.c = entry;
            entries.put(key, entry);
        } else {
            key.a();
        }
        if (entry.b == null) {
            entry.b = new ArrayList();
        }
        entry.b.add(value);
    }

    /**
     * Walks from the least recently used group and returns the last value of the first non-empty
     * group, or null if every group is empty. Empty groups passed on the way are unlinked and
     * removed from the map.
     */
    public Object pollLeastRecentlyUsed() {
        n2.c_2 head = (n2.c_2) this.primary;
        for (n2.c_2 entry = head.d; !entry.equals(head); entry = entry.d) {
            ArrayList values = entry.b;
            int size = values != null ? values.size() : 0;
            Object removed = size > 0 ? entry.b.remove(size - 1) : null;
            if (removed != null) {
                return removed;
            }
            // drop the emptied entry from the list and the map
            n2.c_2 neighbor = entry.d;
            // Only the neighbours' links change here. The dropped entry keeps its own links, so
            // the loop step still reaches the next group.
            neighbor.c = entry.c;
            entry.c.d = neighbor;
            ((HashMap) this.secondary).remove(entry.a);
            ((n2.h_2) entry.a).a();
        }
        return null;
    }

    /**
     * arg1 is always 1. The Message is taken from the shared pool, and a RemoteException from send
     * propagates to the caller.
     */
    public void sendMessage(int what, Bundle bundle, Messenger replyTo) throws RemoteException {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = 1;
        message.setData(bundle);
        message.replyTo = replyTo;
        ((Messenger) this.primary).send(message);
    }

    /**
     * The pending map is created on the first put, sized for one entry. toImmutableMap later
     * merges it in.
     */
    public void putEntry(l7.a_2 key, Object value) {
        if (((IdentityHashMap) this.secondary) == null) {
            this.secondary = new IdentityHashMap(1);
        }
        ((IdentityHashMap) this.secondary).put(key, value);
    }

    @Override
    public void onComplete() {
        ((v7.b_2) this.primary).onComplete();
    }

    /**
     * Each failing path reports exactly one onError and then returns. If mapping the error throws,
     * the downstream error is built from both the new failure and the original error. A null
     * result becomes a NullPointerException whose cause is the original error.
     */
    @Override
    public void onError(Throwable error) {
        v7.b_2 observer = (v7.b_2) this.primary;
        v7.c_2 fallback;
        try {
            fallback = InAppMessageStreamManager.z(error);
        } catch (Throwable failure) {
            LocaleWrapper.K(failure);
            observer.onError(new y7.b_2(failure, error));
            return;
        }
        if (fallback == null) {
            NullPointerException nullPointerException = new NullPointerException("The CompletableConsumable returned is null");
            nullPointerException.initCause(error);
            observer.onError(nullPointerException);
            return;
        }
        ((v7.a_2) fallback).d(new a0.a_2(25, this));
    }

    @Override
    public String toString() {
        // Only kind 5 has its own text, listing groups from the most recently used end with their
        // value counts, for example "GroupedLinkedMap( {a:2}, {b:0} )".
        switch (this.kind) {
            case 5:
                StringBuilder sb = new StringBuilder("GroupedLinkedMap( ");
                n2.c_2 head = (n2.c_2) this.primary;
                boolean hasEntries = false;
                for (n2.c_2 entry = head.c; !entry.equals(head); entry = entry.c) {
                    hasEntries = true;
                    sb.append('{');
                    sb.append(entry.a);
                    sb.append(':');
                    ArrayList values = entry.b;
                    sb.append(values != null ? values.size() : 0);
                    sb.append("}, ");
                }
                if (hasEntries) {
                    // Trims the trailing ", " left after the last group.
                    sb.delete(sb.length() - 2, sb.length());
                }
                sb.append(" )");
                return sb.toString();
            default:
                return super.toString();
        }
    }

    public ResourceHolderLibraryParts(l1_2 source, ArrayList items) {
        kind = 7;
        this.primary = source;
        this.secondary = items;
    }

    public ResourceHolderLibraryParts(z2.l_2 loader) {
        kind = 9;
        primary = new HashMap();
        this.secondary = loader;
    }

    /**
     * For kind 5, a keyless node is the fixed head of the group ring, and every walk stops when it
     * returns to that node.
     */
    public ResourceHolderLibraryParts(int kind) {
        this.kind = kind;
        switch (kind) {
            case 5:
                this.primary = new n2.c_2(null);
                this.secondary = new HashMap();
                break;
            case 8:
                this.primary = new Rect();
                this.secondary = new Rect();
                break;
            default:
                this.primary = new AtomicReference();
                this.secondary = new j.e_2(0);
                break;
        }
    }

    public ResourceHolderLibraryParts(f8.d_2 source, v7.b_2 subscriber, b8.d_2 processor) {
        kind = 3;
        this.primary = subscriber;
        this.secondary = processor;
    }

    /**
     * secondary stays null until putEntry is first called.
     */
    public ResourceHolderLibraryParts(l7.b_2 map) {
        kind = 4;
        this.primary = map;
    }
}
