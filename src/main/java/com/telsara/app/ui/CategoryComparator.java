/*
 * Orders objects in one of two ways chosen by mode: mode 0 passes the keys map and two categories
 * to CategoriesFragment.compareCategories, and any other mode treats keys as an array of selector
 * functions.
 */
package com.telsara.app.ui;

import com.telsara.app.model.Category;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

// Comparators for category sorting and for ordering by a chain of selectors
public final class CategoryComparator implements Comparator {
    public final int mode;
    public final Object keys;

    public CategoryComparator(int mode, Object keys) {
        this.mode = mode;
        this.keys = keys;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.mode) {
            case 0: {
                Category c1 = (Category) o1;
                return CategoriesFragment.compareCategories((Map) this.keys, c1, (Category) o2);
            }
            default: {
                Function1[] selectors = (Function1[]) this.keys;
                int result = 0;
                // Selectors are tried in order and the first non-zero result wins, with
                // compareValues putting null before non-null. Example: keys (1, "a") and (1, "b")
                // tie on the first selector and give a negative result on the second. An empty
                // array gives 0.
                for (Function1 selector : selectors) {
                    Comparable k1 = (Comparable) selector.invoke(o1);
                    Comparable k2 = (Comparable) selector.invoke(o2);
                    result = ComparisonsKt.compareValues(k1, k2);
                    if (result == 0) continue;
                    return result;
                }
                return result;
            }
        }
    }
}
