/*
 * Extracts a match's kickoff time and broadcast channel list from an already fetched event page.
 * The kickoff comes from a JSON-LD startDate, or from a date attribute when that is missing.
 * Channels come from titled channel blocks, or from generic info rows when the blocks give
 * nothing. The object also holds the shared result cache that ChannelResolver reads and writes.
 */
package app.live

import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import com.telsara.app.model.MatchChannel
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

object MatchParser {
    val channelIndex = HashMap<String, String>()
    val resultCache = HashMap<String, ChannelEntry>()

    fun parseKickoffTime(doc: Document): Long? {
        var result: Long? = null
        // The first script whose startDate parses supplies the result; scripts without a startDate
        // are skipped.
        for (script in doc.select("script[type=application/ld+json]")) {
            val json = script.data()
            val regex = Regex("\"startDate\"\\s*:\\s*\"([^\"]+)\"")
            val match = regex.find(json) ?: continue
            // Fractional seconds are removed first, because none of the patterns accepts them:
            // "12:00:00.123+02:00" becomes "12:00:00+02:00".
            val rawDate = match.groupValues[1].replace(Regex("\\.\\d+"), "")
            // The patterns are tried in order: a colon offset, a compact offset like +0200, a
            // literal Z read as UTC, and finally no zone, which uses the device's default time
            // zone.
            for (fmt in listOf(
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss"
            )) {
                try {
                    val sdf = SimpleDateFormat(fmt, Locale.US)
                    if (fmt.endsWith("'Z'")) sdf.timeZone = TimeZone.getTimeZone("UTC")
                    val parsed = sdf.parse(rawDate)
                    if (parsed != null) {
                        result = parsed.time
                    }
                    // The loop stops at the first pattern that does not throw, even if it returned
                    // null; only exceptions move on to the next pattern.
                    break
                } catch (e: Exception) {
                    continue
                }
            }
            if (result != null) break
        }
        if (result == null) {
            val value = doc.selectFirst("#match_datetime")?.attr("value")
            if (value != null) {
                try {
                    // The fallback expects a day-name, day, month, year, time and zone-name
                    // string; a parse error is swallowed, leaving null.
                    val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                    val parsed = sdf.parse(value)
                    if (parsed != null) result = parsed.time
                } catch (e: Exception) { }
            }
        }
        return result
    }

    fun parseChannels(doc: Document): List<MatchChannel> {
        val channelMap = mutableMapOf<String, MatchChannel>()
        val channelBlocks = ArrayList<Element>()
        for (block in doc.select(".match-block-item")) {
            val title = block.selectFirst(".section-title")?.text()?.trim() ?: ""
            // Blocks are kept when their heading mentions channels in Arabic, English or French;
            // other match blocks are ignored.
            if (title.contains("قنوات") ||
                title.contains("القناة الناقلة") ||
                title.contains("Channel", ignoreCase = true) ||
                title.contains("Chaîne", ignoreCase = true)) {
                channelBlocks.add(block)
            }
        }
        for (block in channelBlocks) {
            for (item in block.select(".match-info-item, .inline-player-item, [data-target=channel_popup]")) {
                // The name is taken from the content element, then from a heading-like element,
                // then from the channel_name attribute. Items with none of these are skipped.
                val name = item.selectFirst(".content")?.text()
                    ?: item.selectFirst("h5, .player-name, .title")?.text()
                    ?: item.attr("channel_name").takeIf { it.isNotBlank() }
                    ?: continue
                if (name.trim().isEmpty()) continue
                // The image source is made absolute against the page URL, with the channel_img
                // attribute as the second choice.
                val code = item.selectFirst("img")?.absUrl("src")?.takeIf { it.isNotBlank() }
                    ?: item.attr("channel_img").takeIf { it.isNotBlank() }
                val region = item.selectFirst(".player-def span, .country")?.text()
                    ?: item.attr("channel_country").takeIf { it.isNotBlank() }
                val details = item.attr("channel_details").takeIf { it.isNotBlank() }
                val key = name.trim().lowercase()
                // Names are deduplicated case-insensitively, and the first occurrence keeps its
                // spelling and details.
                channelMap.getOrPut(key) { MatchChannel(name.trim(), code, region?.trim(), details?.trim()) }
            }
        }
        // Fallback: read channel and commentator names from the match info rows
        if (channelMap.isEmpty()) {
            val infoMap = mutableMapOf<String, String>()
            for (info in doc.select(".match-info-item")) {
                val title = info.selectFirst(".title")?.text()?.lowercase()?.trim() ?: ""
                val content = info.selectFirst(".content")?.text()?.trim() ?: ""
                // If two rows share a title, the later row's content replaces the earlier one.
                infoMap[title] = content
            }
            val channelsStr = infoMap.entries.firstOrNull { (k, _) ->
                k.contains("القناة") || k.contains("channel") || k.contains("chaîne") || k.contains("chaine")
            }?.value
            val comms = infoMap.entries.firstOrNull { (k, _) ->
                k.contains("المعلق") || k.contains("commentator") || k.contains("commentateur")
            }?.value
            if (!channelsStr.isNullOrBlank()) {
                // Example: "Sport 1، Sport 2 / sport 1" splits into three names; the lowercase key
                // merges the two "Sport 1" forms, which leaves two channels.
                val raw = channelsStr.split("،", ",", "/", "|", " - ").map { it.trim() }.filter { it.isNotEmpty() }
                for (name in raw) {
                    val key = name.lowercase()
                    // In this fallback every channel gets the same commentator text as its last
                    // argument, and no image or region.
                    channelMap.getOrPut(key) { MatchChannel(name, null, null, comms?.takeIf { it.isNotBlank() }) }
                }
            }
        }
        return channelMap.values.toList()
    }
}
