/*
 * Adapts a ChannelIdMatcher to java.util.function.Predicate. Each tested object is cast to
 * FavoriteChannel and passed to invoke, and the Boolean it returns is unboxed.
 */
package app.channels;

import java.util.function.Predicate;

public final class FunctionPredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return ((Boolean) this.function.invoke((FavoriteChannel) obj)).booleanValue();
    }

    public final ChannelIdMatcher function;

    public FunctionPredicate(ChannelIdMatcher channelIdMatcher) {
        this.function = channelIdMatcher;
    }
}
