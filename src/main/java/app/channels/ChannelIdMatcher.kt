/*
 * Predicate that matches a FavoriteChannel whose id equals the given target id.
 */
package app.channels

class ChannelIdMatcher(private val targetId: Int) : Function1<FavoriteChannel, Boolean> {
    override fun invoke(channel: FavoriteChannel): Boolean {
        return channel.id == targetId
    }
}
