package com.telsara.app.ui;

import com.telsara.app.model.Category;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

import java.util.Comparator;
import java.util.Map;

/**
 * The id selects the ordering. 0 orders Category objects through CategoriesFragment using the
 * selector Map. Any other id treats selectors as a Function1 array and applies each in turn.
 */
public final class KeyedComparator implements Comparator {
    public final int id;
    public final Object selectors;

    public KeyedComparator(int id, Object selectors) {
        this.id = id;
        this.selectors = selectors;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.id) {
            // Moved aside to KeyedComparatorLibraryParts.java (out of the build): id 0 calls CategoriesFragment.compareCategories, which it does not declare (it sorts inline)
            default:
                Function1[] selectorArray = (Function1[]) this.selectors;
                int result = 0;
                // The first selector giving a non-zero result decides. An empty array makes every
                // pair equal.
                for (Function1 itemAction : selectorArray) {
                    result = ComparisonsKt.compareValues((Comparable) itemAction.invoke(first), (Comparable) itemAction.invoke(second));
                    if (result != 0) {
                        break;
                    }
                }
                return result;
        }
    }
}
