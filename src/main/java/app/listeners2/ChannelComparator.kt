package app.listeners2

import com.telsara.app.model.MatchChannel

/**
 * Orders a match's channel list (ChannelResolver passes kind 1): channels linked to a playlist
 * entry come first; the sort is stable, so each group keeps its order.
 */
class ChannelComparator(private val kind: Int) : Comparator<MatchChannel> {
    override fun compare(a: MatchChannel, b: MatchChannel): Int = compareValues(!a.isMapped, !b.isMapped)
}
