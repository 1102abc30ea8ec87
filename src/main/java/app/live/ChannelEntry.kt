package app.live

import com.telsara.app.model.MatchChannel

/**
 * One cached result of a match page's channel list (ScheduleCache.entries, keyed by the page URL),
 * with the time it was fetched; EventFetchBlock reuses it for 5 minutes.
 */
data class ChannelEntry(
    @JvmField val channels: List<MatchChannel>,
    @JvmField val timestamp: Long
)
