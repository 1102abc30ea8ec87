/*
 * Turns a title request into playable stream links and follows hosting-page links through chains
 * of HTML page fetches until it reaches direct https media URLs. fetchLinks hands off to the
 * package-level fetchLinks on the IO dispatcher. resolveAnyHubLink routes a link by substring to
 * resolveGreenMotors, resolveHubDrive or resolveHubCloud, which call each other: GreenMotors can
 * lead to HubDrive or HubCloud, HubDrive leads to HubCloud, and HubCloud ends in resolveResolver.
 * Every candidate URL must pass validatePlaybackUrl and gets a priority from score, where lower is
 * better. buildExtractorLink then labels one HubStream with its FourKRelease. The only shared
 * state is the single OkHttp client and the domain read from ConfigManager each time BASE_URL is
 * accessed.
 */
package com.telsara.app.providers

import android.util.Base64
import android.util.Log
import app.channels.ConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.net.URI
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.math.abs

// 4KHDHub link resolution through the HubDrive, HubCloud and GreenMotors redirect chains.
object FourKHDHubClient {
    private const val TAG = "FourKHDHubClient"

    /**
     * The interceptor sends this mobile browser string on every page fetch, and buildExtractorLink
     * repeats it in playback headers, so page fetches and playback requests identify as the same
     * client.
     */
    private const val BROWSER_UA =
        "Mozilla/5.0 (Linux; Android 13; SM-S918B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Mobile Safari/537.36"

    internal val BASE_URL: String
        get() = ConfigManager.fourkDomain.let { if (it.isNotBlank() && !it.endsWith("/")) "$it/" else it }

    /**
     * Describes one release file; buildExtractorLink uses quality, sizeText and languages to rank
     * and label the links built from it.
     */
    data class FourKRelease(
        val filename: String,
        val quality: String?,
        val sizeText: String?,
        val languages: String?,
    ) {
        /**
         * Higher ranks are better. 480p and 720p both rank 2, so this rank cannot order them
         * against each other. A null or unrecognised quality ranks 1.
         */
        fun resolutionRank(): Int = when (quality) {
            "480p" -> 2
            "720p" -> 2
            "1080p" -> 3
            "2160p" -> 4
            else -> 1
        }
    }

    /**
     * priority holds a score value, where 0 is the best tier. name is a display label for the
     * server or source.
     */
    data class HubStream(
        val name: String,
        val url: String,
        val priority: Int,
    )

    /**
     * One client serves every fetch. Redirects are followed, so the URL that fetchResponse returns
     * is the final one after all hops.
     */
    private val okHttp = OkHttpClient.Builder().apply {
        followRedirects(true)
        followSslRedirects(true)
        connectTimeout(20, TimeUnit.SECONDS)
        readTimeout(20, TimeUnit.SECONDS)
        /**
         * The interceptor runs after the caller builds the request, so it overwrites any
         * User-Agent, Accept or Accept-Language passed to fetchResponse. Other caller headers,
         * such as Referer, are kept.
         */
        addInterceptor { chain ->
            val original = chain.request()
            val req = original.newBuilder()
                .header("User-Agent", BROWSER_UA)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8")
                .header("Accept-Language", "")
                .build()
            chain.proceed(req)
        }
    }.build()

    // ── Quality / language / size parsing ────────────────────────────────────

    fun detectQuality(value: String): String? {
        val s = value.lowercase()
        if (s.contains("") || s.contains("2160") || s.contains("") || s.contains("")) return ""
        if (s.contains("") || s.contains("1080") || s.contains("")) return ""
        if (s.contains("") || s.contains("720") || s.contains("")) return ""
        if (s.contains("") || s.contains("480") || s.contains("")) return ""
        return null
    }

    fun detectLanguage(value: String): String? {
        val s = value.lowercase()
        val known = listOf(
            listOf("hindi", "") to "Hindi",
            listOf("english", "") to "English",
            listOf("tamil", "") to "Tamil",
            listOf("telugu", "") to "Telugu",
            listOf("kannada", "") to "Kannada",
            listOf("malayalam", "") to "Malayalam",
            listOf("bengali", "", "bangla") to "Bengali",
            listOf("marathi", "") to "Marathi",
            listOf("", "", "") to "Punjabi",
            listOf("gujarati", "") to "Gujarati",
            listOf("urdu", "") to "Urdu",
            listOf("", "", "") to "Japanese",
            listOf("korean", "") to "Korean",
            listOf("chinese", "", "mandarin", "cantonese") to "Chinese",
            listOf("", "", "", "") to "Spanish",
            listOf("", "", "") to "French",
            listOf("", "", "") to "German",
            listOf("italian", "") to "Italian",
            listOf("portuguese", "") to "Portuguese",
            listOf("russian", "") to "Russian",
            listOf("arabic", "") to "Arabic",
            listOf("turkish", "") to "Turkish",
            listOf("thai") to "Thai",
            listOf("indonesian", "") to "Indonesian",
            listOf("vietnamese", "") to "Vietnamese",
            listOf("polish", "") to "Polish",
            listOf("", "", "") to "Dutch",
        )
        // Each language counts once, at the position of its first whole-word token match.
        val found = mutableListOf<Pair<Int, String>>()
        // Every token of every language is scanned. A hit counts only when the characters on both
        // sides are not letters, and a string edge counts as a space. So "hindi" matches in
        // "hindi-eng" but not inside "hindiv".
        for ((tokens, name) in known) {
            for (token in tokens) {
                var idx = 0
                while (idx >= 0 && idx < s.length) {
                    idx = s.indexOf(token, idx)
                    if (idx < 0) break
                    val before = if (idx == 0) ' ' else s[idx - 1]
                    val after = if (idx + token.length < s.length) s[idx + token.length] else ' '
                    if (!before.isLetter() && !after.isLetter()) {
                        // A language is recorded at the position of the first token that matches
                        // in its token list order. A later token of the same language is ignored,
                        // even if it occurs earlier in the text.
                        if (found.none { it.second == name }) found.add(idx to name)
                        break
                    }
                    // The hit was part of a longer word, so the search moves one character forward
                    // to look for a later whole-word occurrence.
                    idx++
                }
            }
        }
        // Languages are ordered by where they appear. For example, "english hindi" finds english
        // at 0 and hindi at 8, which gives "English, Hindi".
        if (found.isNotEmpty()) return found.sortedBy { it.first }.joinToString(", ") { it.second }
        // The generic multi or dual audio tags are used only when no named language was found.
        if (s.contains("multi audio") || s.contains("multi-audio")) return "Multi Audio"
        if (s.contains("dual audio") || s.contains("dual-audio")) return "Dual Audio"
        return null
    }

    internal fun normalizeLanguageLabel(value: String): String? {
        // If a known language is found, it wins. Otherwise the raw value is split, its pieces are
        // trimmed, empty pieces are dropped, and the rest are rejoined with ", ".
        detectLanguage(value)?.let { return it }
        val joined = value.split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(", ")
        // The rejoined text is kept only if it has 1 to 80 characters; anything else gives null.
        if (joined.isNotEmpty() && joined.length <= 80) {
            if (!listOf("", "", "").contains(joined.lowercase())) return joined
        }
        return null
    }

    /**
     * Scans case-insensitively for S<digits>E<digits>, e.g. "Show.s02e05.mkv" gives (2, 5). The
     * bound length-4 leaves room for the shortest form, "S1E1".
     */
    fun parseSeasonEpisode(value: String): Pair<Int, Int>? {
        val s = value.uppercase()
        var i = 0
        while (i <= s.length - 4) {
            if (s[i] != 'S') { i++; continue }
            // i now points past the S. A failed candidate therefore resumes on the next character,
            // and the loop cannot stall on the same S.
            i++
            var j = i
            while (j < s.length && s[j].isDigit()) j++
            if (j == i || j >= s.length || s[j] != 'E') continue
            val episodeStart = j + 1
            var k = episodeStart
            while (k < s.length && s[k].isDigit()) k++
            if (k == episodeStart) continue
            val season = s.substring(i, j).toIntOrNull()
            val episode = s.substring(episodeStart, k).toIntOrNull()
            // Numbers that overflow Int become null and fail this check, as do numbers outside the
            // ranges. Scanning then continues, so only the first match within range is returned.
            if (season != null && episode != null && season in 0..500 && episode in 0..2000) return season to episode
        }
        return null
    }

    fun parseSizeBytes(value: String): Long? {
        val s = value.replace(" ", "").uppercase()
        // The multipliers are powers of 1024, tried from the largest down.
        for ((unit, multiplier) in listOf("" to 1073741824L, "" to 1048576L, "" to 1024L)) {
            if (s.endsWith(unit)) {
                // If the text before a unit does not parse as a number, the next unit is tried
                // instead of failing. toLong truncates any fraction of a byte.
                return (s.removeSuffix(unit).toDoubleOrNull() ?: continue).times(multiplier.toDouble()).toLong()
            }
        }
        return null
    }

    /**
     * Lower values are better. The tier checks run top-down and the first match wins. vlcSafe
     * moves googlevideo.com from tier 0 to tier 3 and adds workers.dev to tier 0. The other tiers
     * are the same in both modes.
     */
    fun score(url: String, label: String, vlcSafe: Boolean): Int {
        // The label is merged with the URL, so label text such as "FSL Server" or "Watch Online"
        // sets the tier just as a host name would.
        val merged = "$url $label".lowercase()
        if (vlcSafe) {
            if (merged.contains("pixel.hubcloud.") || merged.contains("googleusercontent.com")
                || merged.contains("cloudflarestorage.com") || merged.contains("fsl server")
                || merged.contains("r2.dev") || merged.contains("workers.dev") || merged.contains("watch online")
            ) return 0
            if (merged.contains("storage.googleapis.com") || merged.contains("hubcloud.cx/re/")
                || merged.contains("hubcloud.fans/re/")
            ) return 1
            if (merged.contains("pixeldrain.com") || merged.contains("pixeldrain.dev") || merged.contains("pixeldrain")) return 2
            if (merged.contains("googlevideo.com") || merged.contains("testzip.php") || merged.contains("vcloud.php")
                || merged.contains("drive.php") || merged.contains("")
            ) return 3
            return 4
        }
        if (merged.contains("pixel.hubcloud.") || merged.contains("googleusercontent.com") ||
            merged.contains("googlevideo.com") || merged.contains("cloudflarestorage.com") ||
            merged.contains("fsl server") || merged.contains("r2.dev") || merged.contains("watch online")
        ) return 0
        if (merged.contains("storage.googleapis.com") || merged.contains("hubcloud.cx/re/")
            || merged.contains("hubcloud.fans/re/")
        ) return 1
        if (merged.contains("pixeldrain.com") || merged.contains("pixeldrain.dev") || merged.contains("pixeldrain")) return 2
        if (merged.contains("testzip.php") || merged.contains("vcloud.php") || merged.contains("drive.php")
            || merged.contains("")
        ) return 3
        return 4
    }

    // ── Title matching ───────────────────────────────────────────────────────

    private fun normalizeTitle(value: String): String {
        // Card titles and the wanted title go through this same function, so pickSearchMatch's
        // containment test compares like with like. Each word passes through romanNumeralToDigit.
        return value.lowercase()
            .replace(Regex(""), " ")
            .trim()
            .split(Regex(""))
            .joinToString("") { romanNumeralToDigit(it) }
    }

    /** A roman numeral word (as normalizeTitle splits it) becomes its digit; other words stay. */
    internal fun romanNumeralToDigit(it: String): String =
        when (it) {
            "" -> "1"
            "ii" -> "2"
            "iii" -> "3"
            "" -> "4"
            "" -> "5"
            "" -> "6"
            "" -> "7"
            "" -> "8"
            "" -> "9"
            "" -> "10"
            else -> it
        }

    internal fun cleanTitleForSearch(value: String): String =
        value.replace(Regex(""), " ")
            .replace(Regex("\\b(Season|S)\\s*\\d+", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\b(dubbed|subbed|arabic|french|4k|1080p|720p)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()

    internal fun findMetadata(doc: Document, key: String): String? {
        // Returns the value of the first item whose label equals key, ignoring case. Items with a
        // missing or blank value are skipped and the search goes on. If nothing qualifies, the
        // result is null.
        val items = doc.select(".metadata-item")
        for (el in items) {
            val label = el.selectFirst(".metadata-label") ?: continue
            if (label.text().trim().equals(key, ignoreCase = true)) {
                val value = el.selectFirst(".metadata-value") ?: continue
                val typo = value.text().trim()
                if (typo.isNotBlank()) return typo
            }
        }
        return null
    }

    // Prefers a card whose series/movie kind matches; otherwise the first title match.
    internal fun pickSearchMatch(doc: Document, title: String, year: Int?, isSeries: Boolean, baseUrl: String): String? {
        // A blank wanted title would be contained in every card title, so a blank title returns
        // null instead.
        val wanted = normalizeTitle(title)
        if (wanted.isBlank()) return null
        var fallback: String? = null
        for (card in doc.select("a.movie-card")) {
            val href = card.attr("href")
            if (href.isBlank()) continue
            val cardTitle = card.selectFirst(".movie-card-title")?.text()?.trim() ?: continue
            val normalized = normalizeTitle(cardTitle)
            // A card matches if either normalized title contains the other, so a short wanted
            // title matches a longer card title and the reverse.
            if (normalized.isBlank() || !(normalized.contains(wanted) || wanted.contains(normalized))) continue
            val meta = card.selectFirst(".movie-card-meta")?.text() ?: ""
            val cardYear = Regex("").find("$meta $cardTitle")?.value?.toIntOrNull()
            // A card is dropped only when the wanted year is in 1900..2050, the card shows a year,
            // and the two differ by more than one. For example, wanted 2019 keeps 2018 to 2020. A
            // missing year never excludes a card.
            if (year != null && year in 1900..2050 && cardYear != null && abs(cardYear - year) > 1) continue
            // Series or movie is decided only by "-series-" in the href.
            val seriesHref = href.contains("-series-")
            val url = joinBaseUrl(baseUrl, href) ?: continue
            if (seriesHref == isSeries) return url
            // The first title match of the wrong kind is kept, and returned only if no card of the
            // right kind follows.
            if (fallback == null) fallback = url
        }
        return fallback
    }

    private fun joinBaseUrl(base: String, href: String): String? {
        // An absolute href, http or https, is accepted for any host as long as it parses as a URI.
        if (href.startsWith("http")) {
            return runCatching { URI(href) }.fold({ href }, { null })
        }
        try {
            val baseUrl = URL(base)
            val joined = URL(baseUrl, href)
            if (joined.host == baseUrl.host) return joined.toString()
        } catch (e: Exception) {
        }
        return null
    }

    internal fun isArchive(value: String): Boolean {
        // The check is case-insensitive: a name ending in .zip, or one that mentions a complete
        // season or a season pack, counts as an archive.
        val lower = value.lowercase()
        return lower.endsWith(".zip") || lower.contains("complete season") || lower.contains("season pack")
    }

    internal fun fetchHtml(url: String, headers: Map<String, String> = emptyMap()): String? =
        fetchResponse(url, headers)?.second

    /**
     * Returns the final URL after redirects, paired with the body. A missing body becomes an empty
     * string. use closes the response.
     */
    private fun fetchResponse(url: String, headers: Map<String, String> = emptyMap()): Pair<String, String>? {
        return try {
            val req = Request.Builder().url(url)
                .method("GET", null)
            headers.forEach { (k, v) -> req.header(k, v) }
            okHttp.newCall(req.build()).execute().use { resp ->
                resp.request.url.toString() to (resp.body?.string().orEmpty())
            }
        } catch (e: Exception) {
            // Every failure is logged and mapped to null, so callers treat a network error the
            // same as a page with no content.
            Log.w(TAG, "fetch failed $url: ${e.message}")
            null
        }
    }

    // Retries a URI that fails to parse with its path segments percent-encoded.
    private fun normalizePlaybackUrlStr(raw: String): URI? {
        val value = raw.trim()
        return try {
            // Input that already parses is returned without re-encoding.
            URI(value)
        } catch (e: Exception) {
            val schemeSep = value.indexOf("://")
            // A URL with no scheme before "://", or an empty scheme, cannot be repaired.
            if (schemeSep <= 0) return null
            val authorityStart = schemeSep + 3
            val rest = value.substring(authorityStart)
            var authorityEnd = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
            if (authorityEnd < 0) authorityEnd = rest.length
            val authority = rest.substring(0, authorityEnd)
            // An empty authority, or one containing a space, is given up on, because only the path
            // is re-encoded.
            if (authority.isEmpty() || authority.contains(' ')) return null
            val prefix = value.substring(0, authorityStart + authorityEnd)
            val tail = rest.substring(authorityEnd)
            val queryIdx = tail.indexOfFirst { it == '?' || it == '#' }
            val path = if (queryIdx >= 0) tail.substring(0, queryIdx) else tail
            val suffix = if (queryIdx >= 0) tail.substring(queryIdx) else ""
            // Each path segment is percent-encoded separately and rejoined with "/". The query and
            // fragment in suffix are kept exactly as they were.
            val encodedPath = path.split(*charArrayOf()).joinToString("/") { percentEncodeSegment(it) }
            try {
                URI(prefix + encodedPath + suffix)
            } catch (e2: Exception) {
                null
            }
        }
    }

    private fun percentEncodeSegment(segment: String): String {
        val out = StringBuilder()
        val bytes = segment.toByteArray(Charsets.UTF_8)
        for (b in bytes) {
            val ch = b.toInt()
            // Only ASCII letters and digits pass through unchanged. Every other byte is escaped,
            // including '-', '.', '~' and '%'. Non-ASCII UTF-8 bytes are negative as Int, so they
            // always fall outside these ranges.
            val isUnreserved = ch in 0x30..0x39 || ch in 0x41..0x5A || ch in 0x61..0x7A
            if (isUnreserved) out.append(ch.toChar()) else out.append('%').append(String.format("", b))
        }
        return out.toString()
    }

    // Accepts only public https URLs that are not archives, login pages or GreenMotors hops.
    fun validatePlaybackUrl(raw: String): String? {
        val uri = normalizePlaybackUrlStr(raw) ?: return null
        // Only the https scheme passes; http and any other scheme return null.
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        val host = uri.host?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
        val path = uri.path.orEmpty().lowercase()
        val literal = literalIpAddress(host)
        if (host == "localhost" || host.endsWith(".local")) return null
        // A literal IP must be public. Host names are checked only by the name tests around this
        // line.
        if (literal != null && !isPublicIp(literal)) return null
        // Path checks run on the lowercased path, so ".ZIP" and "Login.php" are rejected too.
        if (path.endsWith(".zip") || path.contains("login.php") || path.contains("logout")) return null
        // GreenMotors pages are hops that resolveGreenMotors must unpack, never playback targets.
        if (host.contains("greenmotors.") || host.contains("greenmountmotors.")) return null
        // The normalized URI is returned, so a repaired URL carries its percent-encoded path.
        return uri.toString()
    }

    private fun literalIpAddress(hostname: String): String? {
        // Brackets from an IPv6 host are stripped. Any colon is treated as IPv6 and the address is
        // returned without further checks.
        val host = hostname.removePrefix("[").removeSuffix("]")
        if (host.contains(':')) return host
        val parts = host.split(*charArrayOf())
        if (parts.size != 4) return null
        // An IPv4 literal needs four parts, each 1 to 3 digits with a value from 0 to 255.
        // Anything else returns null and is treated as a host name.
        return parts.takeIf { p -> p.all { it.isNotEmpty() && it.length <= 3 && it.all { c -> c.isDigit() } && (it.toIntOrNull() ?: 256) in 0..255 } }?.let { host }
    }

    private fun isPublicIp(ip: String): Boolean {
        if (ip.contains(':')) {
            val lower = ip.lowercase()
            // For IPv6, loopback "::1" and unspecified "::" are rejected, along with any address
            // that starts with one of the listed prefixes.
            return lower != "::1" && lower != "::" &&
                !lower.startsWith("") && !lower.startsWith("") &&
                !lower.startsWith("") && !lower.startsWith("") &&
                !lower.startsWith("") && !lower.startsWith("")
        }
        // The return inside the lambda exits isPublicIp itself, so a non-numeric part makes the
        // address non-public.
        val parts = ip.split(*charArrayOf()).map { it.toIntOrNull() ?: return false }
        if (parts.size != 4) return false
        val (a, b, c, d) = parts
        // The rejections cover loopback 127/8, private 10/8, 172.16/12 and 192.168/16, link-local
        // 169.254/16, the three documentation /24 ranges, broadcast, and 0.0.0.0.
        if (a == 127 || a == 10) return false
        if (a == 172 && b in 16..31) return false
        if (a == 192 && b == 168) return false
        if (a == 169 && b == 254) return false
        if (a == 192 && b == 0 && c == 2) return false
        if (a == 198 && b == 51 && c == 100) return false
        if (a == 203 && b == 0 && c == 113) return false
        if (a == 255 && b == 255 && c == 255 && d == 255) return false
        if (a == 0 && b == 0 && c == 0 && d == 0) return false
        return true
    }

    private fun cleanLabel(value: String): String {
        var s = value
        // Hosting names such as "[HubCloud]" or "pixeldrain" are removed case-insensitively, with
        // or without brackets, so the label keeps only descriptive text.
        s = s.replace(Regex("\\[?\\b(?:fls|hubcloud|pixeldrain|gamerxyt|hubdrive|fastcloud)\\b\\]?", RegexOption.IGNORE_CASE), "")
        s = s.replace(Regex(""), "")
        s = s.replace(Regex(""), "")
        // The result is trimmed and capped at 60 characters.
        return s.split(Regex("")).joinToString(" ").trim().take(60)
    }

    /**
     * Expects an upper-cased name, because every literal it compares against is upper case. The
     * video branch adds at most one entry and the audio branch adds at most one.
     */
    private fun buildFeatureTag(nameUpper: String): String {
        val parts = mutableListOf<String>()
        if (nameUpper.contains("") || nameUpper.contains("DOLBY VISION") || nameUpper.contains("DOVI")) parts.add("Dolby Vision")
        else if (nameUpper.contains("")) parts.add("")
        else if (nameUpper.contains("")) parts.add("")
        if (nameUpper.contains("ATMOS")) parts.add("Atmos")
        else if (nameUpper.contains("") || nameUpper.contains("5.1")) parts.add("5.1")
        return if (parts.isNotEmpty()) "" + parts.joinToString(" ") else ""
    }

    // ── Link building ────────────────────────────────────────────────────────

    private const val DOWNLOAD_SELECTOR =
        "a#download, a.btn-primary, a.btn-success, a.btn[href*='/download/'], a[href*='/download/'], a[href*='gamerxyt.com'], a[href*='hubcloud.php']"

    /** The search and release parsing stand in FetchLinksFromSite.kt. */
    suspend fun fetchLinks(
        title: String?,
        year: Int? = null,
        isTv: Boolean = false,
        season: Int? = null,
        episode: Int? = null,
        fallbackTitle: String? = null,
        forDownload: Boolean = false,
    ): List<ExtractorLink> = withContext(Dispatchers.IO) {
        // The resolver chain makes blocking OkHttp execute calls, so it runs on Dispatchers.IO. A
        // null title becomes an empty string.
        com.telsara.app.providers.fetchLinks(title ?: "", fallbackTitle, year, isTv, season, episode, forDownload)
    }

    internal fun buildExtractorLink(
        stream: HubStream,
        release: FourKRelease,
    ): ExtractorLink {
        val quality = when (release.quality) {
            "" -> 480
            "" -> 720
            "" -> 1080
            "" -> 2160
            else -> 1080
        }
        val displayName = when (release.quality) {
            "2160p" -> "Original 4K"
            "1080p" -> "Original 1080p"
            "720p" -> "Original 720p"
            "480p" -> "Original 480p"
            else -> "Original"
        }
        // Priorities 0 to 2 become Server 1 to 3; priority 3, priority 4 and any other value
        // become "Backup".
        val priorityLabel = when (stream.priority) {
            0 -> "Server 1"
            1 -> "Server 2"
            2 -> "Server 3"
            else -> "Backup"
        }
        val displayTitle = buildString {
            append(displayName)
            append("")
            append(priorityLabel)
            // A blank or null language or size adds nothing to the title.
            release.languages?.takeIf { it.isNotBlank() }?.let { append("").append(it) }
            release.sizeText?.takeIf { it.isNotBlank() }?.let { append("").append(it) }
        }
        // The headers repeat the browser User-Agent, so playback requests match the page fetches
        // that found the URL.
        return ExtractorLink(
            source = "Original",
            name = displayTitle,
            url = stream.url,
            referer = "",
            quality = quality,
            lang = release.languages,
            headers = mapOf(
                "User-Agent" to BROWSER_UA,
                "Accept" to "*/*",
            ),
        )
    }

    // ── Resolver chain ───────────────────────────────────────────────────────

    private fun rot13(value: String): String {
        val out = StringBuilder()
        for (ch in value) {
            // Only ASCII letters are rotated by 13; every other character is copied unchanged.
            // Applying the rotation twice gives back the input.
            when (ch) {
                in 'a'..'z' -> out.append((((ch.code - 'a'.code + 13) % 26) + 'a'.code).toChar())
                in 'A'..'Z' -> out.append((((ch.code - 'A'.code + 13) % 26) + 'A'.code).toChar())
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    // Base64, Base64, ROT13 + Base64, then a JSON field holding the Base64 target URL.
    private fun decodeGreenMotorsPayload(payload: String): String? {
        return try {
            val layerOne = String(Base64.decode(payload, Base64.DEFAULT))
            val layerTwo = String(Base64.decode(layerOne, Base64.DEFAULT))
            val layerThree = rot13(layerTwo)
            val decoded = String(Base64.decode(layerThree, Base64.DEFAULT))
            // Any failing layer returns null: bad Base64, text that is not JSON, or a missing
            // field. unpackGreenMotorsUrl then tries its other patterns.
            val json = JSONObject(decoded)
            val linkB64 = json.getString("")
            String(Base64.decode(linkB64, Base64.DEFAULT))
        } catch (e: Exception) {
            null
        }
    }

    private fun extractGreenMotorsPayload(html: String): String? {
        val marker = ""
        var idx = 0
        while (true) {
            idx = html.indexOf(marker, idx)
            if (idx < 0) return null
            // The index moves forward before any check, so each continue resumes past the current
            // hit. The loop always advances and ends with null once no marker is left.
            idx += 2
            val rest = html.substring(idx).trimStart()
            // After the marker, one of two three-character names must follow. Then comes a comma
            // and a single- or double-quoted argument, whose text up to the matching quote is
            // returned.
            val afterName = when {
                rest.startsWith("") -> rest.substring(3)
                rest.startsWith("") -> rest.substring(3)
                else -> null
            } ?: continue
            val afterKey = afterName.trimStart()
            if (!afterKey.startsWith(",")) continue
            val tail = afterKey.substring(1).trimStart()
            if (tail.isEmpty()) continue
            val quote = tail[0]
            if (quote != '\'' && quote != '"') continue
            val body = tail.substring(1)
            val end = body.indexOf(quote)
            // An argument with no closing quote is skipped, and the search continues with the next
            // marker.
            if (end >= 0) return body.substring(0, end)
        }
    }

    private fun unpackGreenMotorsUrl(html: String): String? {
        // Four fallbacks are tried in order: the packed payload, a meta refresh, a window.location
        // assignment, then the first anchor pointing at a hubcloud or hubdrive host. The URL found
        // here is not validated; resolveGreenMotors checks it.
        extractGreenMotorsPayload(html)?.let { p ->
            decodeGreenMotorsPayload(p)?.let { return it }
        }
        Regex("""content=["']\d+;\s*url=(https?://[^"']+)["']""", RegexOption.IGNORE_CASE)
            .find(html)?.let { return it.groupValues[1].replace("", "&") }
        Regex("""window\.location(?:\.href)?\s*=\s*["'](https?://[^"']+)["']""").find(html)
            ?.let { return it.groupValues[1].replace("", "&") }
        Jsoup.parse(html).select("a[href]").forEach { a ->
            val href = a.attr("href")
            if (href.contains("hubcloud.", true) || href.contains("hubdrive.", true)) {
                return href.replace("", "&")
            }
        }
        return null
    }

    private fun validateGreenMotorsUrl(raw: String): Boolean {
        val uri = try {
            URI(raw)
        } catch (e: Exception) {
            return false
        }
        val host = uri.host?.lowercase() ?: return false
        return raw.startsWith("https://") && (host.contains("greenmotors.") || host.contains("greenmountmotors."))
    }

    private fun validateHubDriveUrl(raw: String): Boolean {
        val uri = try {
            URI(raw)
        } catch (e: Exception) {
            return false
        }
        val host = uri.host?.lowercase() ?: return false
        // Only https links on a hubdrive host with a /file/ path are fetched.
        return raw.startsWith("https://") && host.contains("hubdrive.") &&
            (uri.path ?: "").startsWith("/file/")
    }

    internal fun isCloudflarePlaybackUrl(raw: String): Boolean {
        val host = try {
            URI(raw).host?.lowercase()
        } catch (e: Exception) {
            null
        } ?: return false
        // r2.dev, pages.dev and workers.dev must be the exact host or a subdomain of it, so
        // "x.r2.dev" matches but "r2.dev.example.com" does not. cloudflarestorage.com matches
        // anywhere in the host.
        return host == "r2.dev" || host.endsWith(".r2.dev") || host.contains("cloudflarestorage.com") ||
            host == "pages.dev" || host.endsWith(".pages.dev") || host == "workers.dev" ||
            host.endsWith(".workers.dev")
    }

    private fun unwrapWatchOnlineUrl(href: String): String? {
        try {
            val uri = URI(href)
            val host = uri.host?.lowercase() ?: return null
            // Only links on a pages.dev host are unwrapped. For them, one query parameter carries
            // a Base64-encoded target.
            if (!host.contains("pages.dev")) return null
            val query = uri.rawQuery ?: return null
            // rawQuery is used, so the parameter value reaches the Base64 decoder without
            // percent-decoding. A missing parameter, or one with no value, gives null.
            val pair = query.split(*charArrayOf()).map { it.split(*charArrayOf(), limit = 2) }.firstOrNull { it[0] == "" && it.size == 2 } ?: return null
            val decoded = String(Base64.decode(pair[1], Base64.DEFAULT))
            // A decoded target that is not https is dropped. Any parse or decode error also ends
            // in null.
            return decoded.takeIf { it.startsWith("https://") }
        } catch (e: Exception) {
        }
        return null
    }

    private fun extractHubcloudDriveUrl(html: String): String? {
        for (a in Jsoup.parse(html).select("a[href]")) {
            val href = a.attr("href").replace("", "&")
            val uri = try {
                URI(href)
            } catch (e: Exception) {
                continue
            }
            val host = uri.host?.lowercase() ?: continue
            val path = uri.path ?: ""
            // The first anchor on a hubcloud host with a /drive/ path wins, returned in its parsed
            // URI form.
            if (host.contains("hubcloud.") && path.startsWith("/drive/")) return uri.toString()
        }
        // If no anchor matches, quoted strings anywhere in the HTML, such as in scripts, are
        // searched for the same host and path shape.
        val regex = Regex("""["'](https?://[^"']*hubcloud\.[^"']*/drive/[^"']+)["']""", RegexOption.IGNORE_CASE)
        return regex.find(html)?.groupValues?.get(1)?.replace("", "&")
    }

    private fun pixeldrainApiUrl(href: String): String? {
        val uri = try {
            URI(href)
        } catch (e: Exception) {
            return null
        }
        val host = uri.host?.lowercase() ?: return null
        if (!host.contains("pixeldrain.")) return null
        val path = uri.path ?: return null
        val id = when {
            path.startsWith("") -> path.removePrefix("").trim('/')
            path.startsWith("/api/file/") -> path.removePrefix("/api/file/").trim('/')
            else -> return null
        }
        // The ID may contain only letters, digits, '-' and '_'. Anything else, or an empty ID,
        // returns null.
        if (id.isEmpty() || id.any { !(it.isLetterOrDigit() || it == '-' || it == '_') }) return null
        return "https://$host/api/file/$id?download"
    }

    private fun extractScriptPixeldrainUrls(html: String): List<String> {
        val out = mutableListOf<String>()
        fun scan(prefix: String) {
            var idx = html.indexOf(prefix)
            while (idx >= 0) {
                val tail = html.substring(idx)
                var stop = tail.length
                for (j in tail.indices) {
                    val c = tail[j]
                    // A candidate ends at a quote, whitespace, '<' or a backslash, which covers
                    // URLs inside HTML attributes and escaped script strings.
                    if (c == '"' || c == '\'' || c.isWhitespace() || c == '<' || c == '\\') {
                        stop = j
                        break
                    }
                }
                val raw = tail.substring(0, stop)
                // Each result is added once, in prefix order and then by position in the page.
                pixeldrainApiUrl(raw)?.let { if (it !in out) out.add(it) }
                val end = idx + stop
                // The next search starts at the end of this candidate, so the same occurrence is
                // never scanned twice.
                idx = html.indexOf(prefix, end)
            }
        }
        scan("https://pixeldrain.dev/u/")
        scan("https://pixeldrain.com/u/")
        scan("https://pixeldrain.dev/api/file/")
        scan("https://pixeldrain.com/api/file/")
        return out
    }

    internal fun resolveAnyHubLink(href: String, vlcSafe: Boolean): List<HubStream> {
        // The substrings are checked against the whole lowercased link, not just its host, so a
        // path or query that mentions a hub name also routes there. GreenMotors is checked first.
        val host = href.lowercase()
        if (host.contains("greenmotors.") || host.contains("greenmountmotors.")) return resolveGreenMotors(href)
        if (host.contains("hubdrive.")) return resolveHubDrive(href)
        if (host.contains("hubcloud.")) return resolveHubCloud(href)
        val safe = validatePlaybackUrl(href) ?: return emptyList()
        // Any other link becomes a single "Direct" stream. vlcSafe affects only this score; every
        // resolver below scores with false.
        return listOf(HubStream("Direct", safe, score(safe, "Source", vlcSafe)))
    }

    private fun resolveGreenMotors(greenUrl: String): List<HubStream> {
        val out = mutableListOf<HubStream>()
        return try {
            Log.d(TAG, "resolveGreenMotors: $greenUrl")
            // Returns early without fetching when the URL fails the GreenMotors check. Exceptions
            // anywhere in the body give an empty list.
            if (!validateGreenMotorsUrl(greenUrl)) return out
            val html = fetchHtml(greenUrl) ?: return out
            val target = unpackGreenMotorsUrl(html) ?: run {
                Log.w(TAG, "resolveGreenMotors: no target URL in $greenUrl")
                return out
            }
            // The unpacked target is routed by substring. Any other target must pass
            // validatePlaybackUrl, which gives at most one direct stream.
            if (target.contains("hubcloud.", ignoreCase = true)) return resolveHubCloud(target)
            if (target.contains("hubdrive.", ignoreCase = true)) return resolveHubDrive(target)
            validatePlaybackUrl(target)?.let { out.add(HubStream("Direct", it, score(it, "Direct", false))) }
            out
        } catch (e: Exception) {
            Log.e(TAG, "resolveGreenMotors error: ${e.message}")
            emptyList()
        }
    }

    private fun resolveHubCloud(hubcloudUrl: String): List<HubStream> {
        val out = mutableListOf<HubStream>()
        return try {
            Log.d(TAG, "resolveHubCloud: $hubcloudUrl")
            val html = fetchHtml(hubcloudUrl) ?: return out
            val doc = Jsoup.parse(html)
            // Only https hrefs from DOWNLOAD_SELECTOR are considered. If none is found, a quoted
            // gamerxyt hubcloud.php link is searched for in the raw HTML.
            val resolver = doc.select(DOWNLOAD_SELECTOR)
                .mapNotNull { it.attr("href").replace("", "&").takeIf { h -> h.startsWith("https://") } }
                .firstOrNull()
                ?: Regex("""href="(https?://gamerxyt\.com/hubcloud\.php\?[^"]+)"""")
                    .find(html)?.groupValues?.get(1)?.replace("", "&")
            if (resolver == null) {
                Log.w(TAG, "resolveHubCloud: no resolver link found in $hubcloudUrl")
                return out
            }
            // The HubCloud page URL becomes the Referer for the resolver fetch.
            out.addAll(resolveResolver(resolver, hubcloudUrl))
            out
        } catch (e: Exception) {
            Log.e(TAG, "resolveHubCloud error: ${e.message}")
            emptyList()
        }
    }

    private fun resolveHubDrive(hubdriveUrl: String): List<HubStream> {
        return try {
            Log.d(TAG, "resolveHubDrive: $hubdriveUrl")
            if (!validateHubDriveUrl(hubdriveUrl)) {
                Log.w(TAG, "resolveHubDrive: invalid hubdrive URL $hubdriveUrl")
                return emptyList()
            }
            val html = fetchHtml(hubdriveUrl) ?: return emptyList()
            // A HubDrive page is only a hop: its hubcloud /drive/ link is handed to
            // resolveHubCloud, which produces the streams.
            val hubcloud = extractHubcloudDriveUrl(html) ?: run {
                Log.w(TAG, "resolveHubDrive: no hubcloud URL found in $hubdriveUrl")
                return emptyList()
            }
            resolveHubCloud(hubcloud)
        } catch (e: Exception) {
            Log.e(TAG, "resolveHubDrive error: ${e.message}")
            emptyList()
        }
    }

    // Streams collected before a failure are kept; the result is deduplicated by URL and sorted by priority.
    private fun resolveResolver(resolverUrl: String, referer: String): List<HubStream> {
        val out = mutableListOf<HubStream>()
        try {
            Log.d(TAG, "resolveResolver: $resolverUrl")
            val html = fetchHtml(resolverUrl, mapOf("Referer" to referer)) ?: return emptyList()
            val doc = Jsoup.parse(html)
            // PixelDrain links found in scripts are added before any anchors, so they win the
            // deduplication below.
            extractScriptPixeldrainUrls(html).forEach {
                out.add(HubStream("PixelDrain", it, score(it, "PixelDrain", false)))
            }
            doc.select("a[href]").forEach { a ->
                val href = a.attr("href").replace("", "&")
                val label = a.text().trim()
                // A wrapped watch-online link is unwrapped and validated, then stored under the
                // fixed label "Watch Online". The later handling of the raw href is skipped.
                val hubdriveUnwrapped = unwrapWatchOnlineUrl(href)
                if (hubdriveUnwrapped != null) {
                    val safe = validatePlaybackUrl(hubdriveUnwrapped) ?: return@forEach
                    out.add(HubStream("Watch Online", safe, score(safe, "Watch Online", false)))
                    return@forEach
                }
                val safe0 = validatePlaybackUrl(href) ?: return@forEach
                // PixelDrain share links are rewritten to their API download URL, which keeps the
                // validated https host.
                val pixeldrain = pixeldrainApiUrl(safe0)
                val safe = pixeldrain ?: safe0
                val cleaned = cleanLabel(label)
                // A label that is blank after cleaning becomes "HubCloud". The cleaned label also
                // feeds score, so label text can change the tier.
                out.add(HubStream(cleaned.ifBlank { "HubCloud" }, safe, score(safe, cleaned, false)))
            }
        } catch (e: Exception) {
            Log.e(TAG, "resolveResolver error for $resolverUrl: ${e.message}")
        }
        val seen = mutableSetOf<String>()
        // seen.add keeps only the first stream for each URL. sortedBy is stable, so streams with
        // equal priority keep the order they were found in.
        return out.filter { seen.add(it.url) }.sortedBy { it.priority }
    }
}
