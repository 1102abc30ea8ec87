/*
 * Fits three static tests, on a map entry or a string, to one predicate type, with the test chosen
 * by the kind fixed at construction.
 */
package androidx.media3.datasource;

import functional.ValuePredicate;

import java.util.Map;

public final class e_2 implements ValuePredicate {
    public final int kind;

    public e_2(int i) {
        this.kind = i;
    }

    @Override
    public final boolean apply(Object obj) {
        switch (this.kind) {
            case 0:
                return DefaultHttpDataSource.NullFilteringHeadersMap.d((Map.Entry) obj);
            case 1:
                return DefaultHttpDataSource.NullFilteringHeadersMap.e((String) obj);
            // Any kind other than 0 or 1 reaches this case, so the argument must be a String.
            default:
                return f_2.a((String) obj);
        }
    }
}
