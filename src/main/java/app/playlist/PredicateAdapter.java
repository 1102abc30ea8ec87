/*
 * Lets a Kotlin one-argument function serve as a java.util.function.Predicate.
 */
package app.playlist;

import java.util.function.Predicate;

import kotlin.jvm.functions.Function1;

public final class PredicateAdapter implements Predicate {

    public final Function1 function;

    public PredicateAdapter(Function1 function) {
        this.function = function;
    }

    @Override
    public boolean test(Object t) {
        // The function must return a Boolean; a null result fails on unboxing.
        return (Boolean) this.function.invoke(t);
    }
}
