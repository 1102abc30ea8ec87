/*
 * Receives subtitle files one at a time, cleans each URL and adds it to the shared list. Files are
 * dropped when the URL is not http or file, matches an ad or tracker pattern, or repeats an
 * earlier language and URL pair. Once the ready flag is set, each new subtitle also calls
 * SubtitleSync.update with the shared lock, job reference and list.
 */
package com.telsara.app.ui

import android.util.Log
import com.telsara.app.providers.SubtitleFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal class SubtitleCollector(
    private val activity: VodPlayerActivity,
    private val seenKeys: MutableSet<String>,
    private val subtitles: MutableList<SubtitleFile>,
    private val readyFlag: AtomicBoolean,
    private val lock: Any,
    private val jobRef: Ref.ObjectRef<Job?>,
) : (SubtitleFile) -> Unit {
    override fun invoke(file: SubtitleFile) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Strips backticks and double quotes before trimming, so a quoted URL still passes the
        // scheme check.
        val url = (file.url ?: "").replace("`", "").replace("\"", "").trim()

        val lang = VodPlayerActivity.decodeConfigValue(
            (file.lang ?: "English").trim().ifEmpty { "English" }
        )

        val blocked = url.contains("doubleclick") ||
            url.contains("google-analytics") ||
            url.contains("clarity.ms") ||
            url.contains("ads.") ||
            url.contains("/ads/")

        if ((url.startsWith("http", true) || url.startsWith("file:", true)) && !blocked) {
            // Lowercasing the language stops "English" and "english" for the same URL from both
            // being added.
            val dedupeKey = "${lang.lowercase()}_$url"
            if (seenKeys.add(dedupeKey)) {
                Log.d("VodPlayer", "Subtitle: $lang -> $url")
                synchronized(subtitles) {
                    subtitles.add(SubtitleFile(lang, url))
                }
                if (readyFlag.get()) {
                    SubtitleSync.update(lock, activity, jobRef, subtitles)
                }
            }
        }
    }
}
