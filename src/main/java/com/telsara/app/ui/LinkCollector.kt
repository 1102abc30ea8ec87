/*
 * Collects subtitle and stream links into a caller-supplied results list, skipping duplicates;
 * caseIndex decides how the argument is cast, cleaned and stored. Duplicates are tracked in the
 * caller's seenKeys set, so every collector built with the same set skips keys that any of them
 * has already added. Subtitles are keyed by lowercased language plus URL, and sources by URL
 * alone.
 */
package com.telsara.app.ui

import android.util.Log
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.SubtitleFile
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale

class LinkCollector(
    private val seenKeys: HashSet<String>,
    private val results: ArrayList<Any>,
    private val caseIndex: Int
) : (Any?) -> Unit {

    override fun invoke(arg: Any?) {
        when (caseIndex) {
            0 -> {
                val sub = arg as SubtitleFile
                // Backticks and double quotes are stripped before trimming; a null URL becomes
                // empty, which then fails the http check.
                val cleanUrl = sub.url?.let { request -> request.replace("`", "").replace("\"", "").trim() } ?: ""
                // A null or blank language falls back to English.
                val lang = (sub.lang?.takeIf { it.isNotBlank() } ?: "English").trim()
                
                if (cleanUrl.startsWith("http", ignoreCase = true) && (cleanUrl.contains(".vtt", ignoreCase = true) || cleanUrl.contains(".srt", ignoreCase = true) || cleanUrl.contains(".ass", ignoreCase = true) || cleanUrl.contains(".ssa", ignoreCase = true) || cleanUrl.contains("subtitle", ignoreCase = true) || cleanUrl.contains("sub", ignoreCase = true))) {
                    // Skip tracking URLs
                    if (cleanUrl.contains("doubleclick") || cleanUrl.contains("google-analytics") || cleanUrl.contains("clarity.ms")) return
                    
                    val key = "${lang.lowercase(Locale.ROOT)}_$cleanUrl"
                    // HashSet.add returns false for a key already present, which is how duplicates
                    // are skipped.
                    if (seenKeys.add(key)) {
                        Log.d("VodPlayer", "Subtitle: $lang -> $cleanUrl")
                        results.add(SubtitleFile(lang, cleanUrl))
                    }
                }
            }
            1 -> {
                val source = arg as ExtractorLink
                val rawUrl = source.url?.let { request -> request.replace("`", "").replace("\"", "").trim() } ?: ""
                if (rawUrl.isNotBlank() && seenKeys.add(rawUrl)) {
                    Log.d("VodPlayer", "Source: ${source.name} -> $rawUrl")
                    // Stored as a VodSource with the cleaned URL and the link's name, referer,
                    // language, type, quality and headers.
                    results.add(VodSource(source.name, rawUrl, source.referer, source.lang, source.type, source.quality, source.headers))
                }
            }
            // Cases 2 and 4 only trim the URL; there is no quote stripping, language default or
            // extension filter.
            2, 4 -> {
                val dynSub = arg as SubtitleFile
                val dUrl = dynSub.url?.trim() ?: ""
                val key = "${dynSub.lang.lowercase(Locale.ROOT)}_$dUrl"
                if (dUrl.isNotBlank() && seenKeys.add(key)) {
                    results.add(SubtitleFile(dynSub.lang, dUrl))
                }
            }
            // Cases 3 and any other value keep the original link object when its trimmed URL is
            // new, so the stored object still holds the untrimmed URL.
            3 -> {
                val dynSrc = arg as ExtractorLink
                val dUrl = dynSrc.url?.trim() ?: ""
                if (dUrl.isNotBlank() && seenKeys.add(dUrl)) {
                    results.add(dynSrc)
                }
            }
            else -> {
                val movOrTvSrc = arg as ExtractorLink
                val mUrl = movOrTvSrc.url?.trim() ?: ""
                if (mUrl.isNotBlank() && seenKeys.add(mUrl)) {
                    results.add(movOrTvSrc)
                }
            }
        }
    }
}
