/*
 * Finds a title on the site at FourKHDHubClient.BASE_URL and turns its detail page into extractor
 * links, working on the IO dispatcher. It searches with the search title, then with a fallback
 * that differs from it, and keeps the first match whose detail page is non-blank. From that page
 * it keeps 2160p entries that are not archives, and for series only the requested episode,
 * collecting each entry's distinct https links. Releases are ranked, each link is resolved through
 * resolveAnyHubLink, and only Cloudflare playback URLs not seen before become results. Any
 * exception yields an empty list.
 */
package com.telsara.app.providers

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/**
 * Searches 4KHDHub for the title (falling back to [fallbackTitle]), opens the
 * matched detail page and turns its 2160p releases into playable links.
 */
internal suspend fun fetchLinks(
    searchTitle: String,
    fallbackTitle: String?,
    year: Int?,
    isTv: Boolean,
    season: Int?,
    episode: Int?,
    forDownload: Boolean,
) = withContext(Dispatchers.IO) {
    val baseUrl = FourKHDHubClient.BASE_URL
    // With a blank base the search URL would be only "?s=...", so nothing is fetched.
    if (baseUrl.isBlank()) {
        Log.w("FourKHDHubClient", "Skipping 4KHDHub search: ConfigManager.fourkDomain is empty!")
        return@withContext emptyList()
    }
    // Series lookups need both numbers above zero; season 2 with a null episode returns no links.
    if (isTv && ((season ?: 0) <= 0 || (episode ?: 0) <= 0)) {
        Log.w("FourKHDHubClient", "4KHDHub TV lookup needs season+episode (got $season/$episode)")
        return@withContext emptyList()
    }
    try {
        val titles = ArrayList<String>()
        if (!searchTitle.isBlank()) {
            titles.add(searchTitle)
        }
        // A fallback that equals the search title apart from case, such as "DUNE" for "Dune", is
        // not searched twice.
        if (!fallbackTitle.isNullOrBlank() && !fallbackTitle.equals(searchTitle, ignoreCase = true)) {
            titles.add(fallbackTitle)
        }

        var detailHtml: String? = null
        for (title in titles) {
            val query = FourKHDHubClient.cleanTitleForSearch(title)
            // A title that cleans down to blank is skipped, not searched.
            if (query.isBlank()) continue
            val searchUrl = baseUrl + "?s=" + URLEncoder.encode(query, "UTF-8")
            Log.d("FourKHDHubClient", "Searching 4KHDHub: $searchUrl")
            val searchHtml = FourKHDHubClient.fetchHtml(searchUrl)
            if (searchHtml.isNullOrBlank()) continue
            val searchDoc = Jsoup.parse(searchHtml)
            val matchUrl = FourKHDHubClient.pickSearchMatch(searchDoc, query, year, isTv, baseUrl) ?: continue
            Log.d("FourKHDHubClient", "Found 4KHDHub match URL: $matchUrl")
            detailHtml = FourKHDHubClient.fetchHtml(matchUrl)
            // The first non-blank detail page wins; a blank page lets the next title be tried.
            if (!detailHtml.isNullOrBlank()) break
        }
        if (detailHtml.isNullOrBlank()) {
            Log.d("FourKHDHubClient", "No matching title found on 4KHDHub for: $titles")
            return@withContext emptyList()
        }

        val doc = Jsoup.parse(detailHtml)
        // For series, items under #episodes are tried first; if none exist, any episode item on
        // the page is used.
        var items = doc.select(if (isTv) "#episodes .episode-download-item" else ".download-item")
        if (items.isEmpty()) {
            items = doc.select(if (isTv) ".episode-download-item" else ".download-item")
        }
        val titleSelector = if (isTv) ".episode-file-title" else ".file-title"
        val audios = FourKHDHubClient.findMetadata(doc, "Audios:")
        // This page-wide audio label is used only when a file title names no language itself.
        val pageLanguage = if (audios != null) FourKHDHubClient.normalizeLanguageLabel(audios) else null

        val releases = ArrayList<Pair<FourKHDHubClient.FourKRelease, List<Pair<String, String>>>>()
        for (item in items) {
            val fileTitle = item.selectFirst(titleSelector)?.text()?.trim()
            if (fileTitle.isNullOrEmpty()) continue
            if (FourKHDHubClient.isArchive(fileTitle)) continue
            // Only 2160p releases are kept; for series the file must also match the requested episode.
            val quality = FourKHDHubClient.detectQuality(fileTitle)
            if (quality != "2160p") continue
            val seasonEpisode = FourKHDHubClient.parseSeasonEpisode(fileTitle)
            if (isTv) {
                // Here season and episode are known to be positive, so a file whose season or
                // episode can't be parsed is dropped.
                if (season != null && season > 0 && seasonEpisode?.first != season) continue
                if (episode != null && episode > 0 && seasonEpisode?.second != episode) continue
            }

            // (url, label) pairs, one per distinct https link.
            val sources = item.select("a[href]").mapNotNull { anchor ->
                val href = anchor.attr("href").replace("&amp;", "&")
                // The "&amp;" is unescaped first; only absolute https links without "logout" are
                // kept, deduplicated by URL.
                if (href.startsWith("https://") && !href.contains("logout")) {
                    val label = anchor.text().trim().ifBlank { "Source" }
                    href to label
                } else {
                    null
                }
            }.distinctBy { it.first }
            if (sources.isEmpty()) continue

            // The size text is the first badge text that parseSizeBytes accepts, or null if none
            // does.
            val sizeText = item.select(".badge-size, .badge").map { it.text().trim() }
                .firstOrNull { FourKHDHubClient.parseSizeBytes(it) != null }
            val release = FourKHDHubClient.FourKRelease(
                fileTitle,
                quality,
                sizeText,
                FourKHDHubClient.detectLanguage(fileTitle) ?: pageLanguage,
            )
            releases.add(release to sources)
        }

        // Best resolution first, then the largest file.
        releases.sortWith(
            compareByDescending<Pair<FourKHDHubClient.FourKRelease, List<Pair<String, String>>>> {
                // Size breaks ties, and a missing or unparseable size counts as 0, so those
                // releases sort last within their rank.
                it.first.resolutionRank()
            }.thenByDescending { FourKHDHubClient.parseSizeBytes(it.first.sizeText ?: "") ?: 0L }
        )

        val seenUrls = LinkedHashSet<String>()
        buildList {
            for ((release, sources) in releases) {
                for ((url, _) in sources) {
                    for (stream in FourKHDHubClient.resolveAnyHubLink(url, forDownload)) {
                        // seenUrls.add returns false for a repeat, so a stream reached from
                        // several links is emitted once, under the highest-ranked release.
                        if (FourKHDHubClient.isCloudflarePlaybackUrl(stream.url) && seenUrls.add(stream.url)) {
                            add(FourKHDHubClient.buildExtractorLink(stream, release))
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        Log.e("FourKHDHubClient", "Error fetching from 4KHDHub", e)
        // Parse or resolve failures are logged and look to callers the same as finding no match.
        emptyList()
    }
}
