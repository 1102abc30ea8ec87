/*
 * Holds a named item with fixed enabled and visible flags, mutable index and size counters, and
 * two node lists that stay null until something is added to them.
 */
package app.model;

import com.telsara.app.ui.MessageFormatter;

import java.util.ArrayList;

public class NamedItem {
    public ArrayList<Node> children;
    public ArrayList<Node> listeners;
    public final boolean enabled;
    public final boolean visible;
    public final String name;
    public int index = 0;
    public int size = 0;

    /**
     * A name-only item starts disabled and visible.
     */
    public NamedItem(String name) {
        this(name, false, true);
    }

    public final void addChild(Node child) {
        // Created lazily, so children stays null rather than empty for an item that never received
        // a child.
        if (children == null) children = new ArrayList<>();
        children.add(child);
    }

    public final void addListener(Node listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    public NamedItem(String name,boolean enabled,boolean visible) {
        this.name = name;
        this.enabled = enabled;
        this.visible = visible;
    }

    public void reset() {
    }
    @Override
    public final String toString() {
        return MessageFormatter.append(new StringBuilder("[").append(name).append(" "), index, "]");
    }
}
