/*
 * Combines a list of predicates into one that holds only when each of them holds, checked in list
 * order.
 */
package base;

import com.google.common.base.Predicate;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public final class AndPredicate implements Predicate, Serializable {
    public final List predicates;

    public AndPredicate(List list) {
        this.predicates = list;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj instanceof AndPredicate) {
            return this.predicates.equals(((AndPredicate) obj).predicates);
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Adding a fixed constant to the list's own hash keeps the rule that equal lists give
        // equal hashes, consistent with equals.
        return this.predicates.hashCode() + 306654252;
    }

    /**
     * Stops at the first predicate that returns false, so later ones are not called; an empty list
     * gives true.
     */
    @Override
    public final boolean apply(Object obj) {
        int i = 0;
        while (true) {
            List list = this.predicates;
            if (i >= list.size()) {
                return true;
            }
            if (!((Predicate) list.get(i)).apply(obj)) {
                return false;
            }
            i++;
        }
    }

    /**
     * For members a and b this yields Predicates.and(a,b), with commas only between members.
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder("Predicates.and(");
        Iterator it = this.predicates.iterator();
        boolean z = true;
        while (it.hasNext()) {
            Object next = it.next();
            if (!z) {
                sb.append(',');
            }
            sb.append(next);
            z = false;
        }
        sb.append(')');
        return sb.toString();
    }
}
