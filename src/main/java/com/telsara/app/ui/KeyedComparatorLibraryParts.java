package com.telsara.app.ui;

import com.telsara.app.model.Category;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import java.util.Comparator;
import java.util.Map;

/** Parts of KeyedComparator moved aside: they call members that no file declares, and nothing builds them. Out of the build. */
final class KeyedComparatorLibraryParts {
    // --- moved from KeyedComparator: id 0 calls CategoriesFragment.compareCategories, which it does not declare (it sorts inline)
    /*
            case 0:
                Category category = (Category) first;
                Category category2 = (Category) second;
                return CategoriesFragment.compareCategories((Map) this.selectors, category, category2);
    */
}
