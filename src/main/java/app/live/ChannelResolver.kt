/*
 * Resolves the TV channels for one match by combining channels parsed from an event page with
 * channels from a fixture matched by team names and kickoff time. Both sources are fetched on the
 * IO dispatcher, and a failure in either one only empties that source. The results are merged by
 * name, linked to playlist entries through PlaylistManager, sorted, and cached in
 * MatchParser.resultCache under the URL or a team/kickoff key.
 */
package app.live

import android.util.Log
import app.channels.ChannelAliases
import app.playlist.PlaylistManager
import app.listeners2.ChannelComparator
import app.match.MatchScorer
import com.telsara.app.model.MatchChannel
import com.telsara.app.ui.EventFetchBlock
import com.telsara.app.ui.TokenFetchCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.helper.HttpConnection

object ChannelResolver {

    suspend fun resolveChannels(
        eventUrl: String,
        homeTeam: String?,
        kickoffMs: Long?,
        awayTeam: String?
    ): List<MatchChannel> = withContext(Dispatchers.IO) {
        // Returns early only when both the URL and the home team are missing; a blank URL with a
        // home team still runs the fixture lookup alone.
        if ((eventUrl.isBlank() && homeTeam == null)) return@withContext emptyList()
        val startTime = System.currentTimeMillis()
        // Without a URL the key joins the raw values, so a missing away team becomes the text
        // "null", as in "A|null|123".
        val cacheKey = if (eventUrl.isNotBlank()) eventUrl else "$homeTeam|$awayTeam|$kickoffMs"
        // Cached results stay valid for five minutes
        MatchParser.resultCache[cacheKey]?.let { entry ->
            if (startTime - entry.timestamp < 300_000) return@withContext entry.channels
        }
        var finalKickoff = kickoffMs
        val ysChannels = if (eventUrl.isNotBlank()) {
            try {
                val doc = Jsoup.connect(eventUrl).userAgent(HttpConnection.DEFAULT_UA).ignoreHttpErrors(true).timeout(20000).get()
                // A caller-supplied kickoff wins, and the page's time only fills a null. This step
                // must run before the fixture scoring below, which reads finalKickoff.
                finalKickoff = finalKickoff ?: MatchParser.parseKickoffTime(doc)
                MatchParser.parseChannels(doc)
            } catch (e: Exception) {
                Log.w("YsScores", "ys parse failed: ${e.message}")
                emptyList()
            }
        } else emptyList()
        val lstvChannels: List<MatchChannel> = try {
            @Suppress("UNCHECKED_CAST")
            val fixtures = TokenFetchCoroutine(5).invoke(this) as List<LstvFixture>
            val fixture = MatchScorer.score(homeTeam, awayTeam, finalKickoff, fixtures)
            Log.d("YsScores", "resolve home='$homeTeam' away='$awayTeam' koMs=$finalKickoff fixtures=${fixtures.size} -> ${fixture?.let { "${it.fixture.home} vs ${it.fixture.away} score=${"%.2f".format(it.score)}" } ?: "NONE"}")
            @Suppress("UNCHECKED_CAST")
            if (fixture != null) EventFetchBlock(8, fixture.fixture.matchUrl).execute() as List<MatchChannel> else emptyList()
        } catch (e: Exception) {
            Log.w("YsScores", "lstv resolve failed: ${e.message}")
            emptyList()
        }
        val merged = LinkedHashMap<String, MatchChannel>()
        // The fixture list comes first, so when both sources have the same name the getOrPut keeps
        // that entry. Names that are blank after trimming are dropped.
        for (ch in lstvChannels + ysChannels) {
            val key = ch.name.trim().lowercase()
            if (key.isNotEmpty()) merged.getOrPut(key) { ch }
        }
        // Link each channel to a playlist entry, by alias or by a case-insensitive name match
        val finalChannels = merged.values.map { channel ->
            @Suppress("UNCHECKED_CAST")
            val playlistNames = PlaylistManager.movies as List<String>
            if (playlistNames.isNotEmpty()) {
                val externalName = channel.name
                // Example: "Sport 1 TV!" becomes "sport 1 tv " after lowercasing and symbol
                // removal, then "sport 1 tv" after trim, then "sport 1". A suffix is stripped only
                // after a space, so a bare "tv" stays.
                val normalized = externalName.lowercase()
                    .replace(Regex("[^a-z0-9\\s\\u0600-\\u06FF]+"), " ")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                    .replace(Regex(" channel(?= |$)"), "")
                    .replace(Regex(" ch(?= |$)"), "")
                    .replace(Regex(" tv(?= |$)"), "")
                // Only the alias lookup uses the normalized form. Without an alias, the untouched
                // original name is matched next.
                val resolved = ChannelAliases.aliases[normalized] ?: externalName
                // An exact match is tried first, then the first case-insensitive one.
                val name = if (resolved in playlistNames) resolved
                else playlistNames.firstOrNull { it.equals(resolved, ignoreCase = true) }
                if (name != null) {
                    val index = playlistNames.indexOf(name)
                    if (index >= 0) {
                        channel.internalChannelName = name
                        // The index reads the parallel ids list (PlaylistManager.liveCategories). getOrNull gives null when
                        // that list is shorter.
                        channel.internalChannelId = PlaylistManager.liveCategories.getOrNull(index) as Int?
                    }
                }
            }
            channel
        }.sortedWith(ChannelComparator(1))
        Log.d("YsScores", "channels: ys=${ysChannels.size} lstv=${lstvChannels.size} merged=${finalChannels.size} mapped=${finalChannels.count { it.isMapped }} playlistNames=${PlaylistManager.movies.size}")
        // Empty results are cached as well. The timestamp is the start of this call, so the
        // entry's age counts from when resolution began.
        MatchParser.resultCache[cacheKey] = ChannelEntry(finalChannels, startTime)
        finalChannels
    }
}
