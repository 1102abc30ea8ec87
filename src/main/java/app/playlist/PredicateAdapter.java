package app.playlist;

import java.util.function.Predicate;

public final class PredicateAdapter implements Predicate {

    public final Function function;

    public PredicateAdapter(Function function) {
        this.function = function;
    }

    @Override
    public boolean test(Object t) {
        // A null result fails on unboxing, and a non-Boolean result fails the cast.
        return (Boolean) this.function.invoke(t);
    }
}
