/*
 * Starts playback of a short once its sources have been resolved. It picks a source by preferred
 * audio language, then pushes that source's headers, its referer and a User-Agent into the
 * activity's OkHttp factory. After that it sets the media item, applies the subtitle preference,
 * prepares the player and starts playing. It reads and writes the activity's sources,
 * selectedSourceIndex, player, okHttpFactory and externalSubtitles, so sources must be filled
 * before it runs. Interaction handlers are installed only on the success path.
 */
package com.telsara.app.ui

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.media3.common.C
import com.telsara.app.providers.DirectMovieBoxProvider
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

class ShortsPlaybackCoroutine(
    private val activity: ShortsPlayerActivity,
    private val holder: ShortsViewHolder?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no sources or no player, it only hides the holder's spinner, shows a toast and
        // returns.
        if (activity.sources.isEmpty() || activity.player == null) {
            if (holder?.loadingProgressBar != null) {
                holder.loadingProgressBar?.visibility = View.GONE
            }
            Toast.makeText(activity, "Failed to resolve video stream", Toast.LENGTH_SHORT).show()
            return
        }

        val prefs = activity.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
        // The stored value "default" means the device language is used; for example, a German
        // locale gives "de".
        var prefAudioLang = prefs.getString("vod_pref_audio_lang", "default") ?: "default"
        if (prefAudioLang == "default") {
            prefAudioLang = Locale.getDefault().language.lowercase(Locale.ROOT)
        }

        // Select audio source: preferred language with type 0 or no type
        var selectedIdx = activity.sources.indexOfFirst {
            it.lang?.lowercase(Locale.ROOT) == prefAudioLang &&
                    (it.type == null || it.type == 0)
        }
        // When nothing matches, selectedSourceIndex keeps its earlier value, which must be a valid
        // index into sources.
        if (selectedIdx != -1) {
            activity.selectedSourceIndex = selectedIdx
        }

        val selectedSource = activity.sources[activity.selectedSourceIndex]

        // 2. Build Custom Headers (propagate required source referers and headers)
        val customHeaders = HashMap<String, String>()
        val raw = selectedSource.headers
        if (raw != null) {
            for (pair in raw) {
                // Every header key and value is cast to String, and entries with blank values are
                // dropped.
                val value = pair.value as String
                if (value.isNotBlank()) {
                    customHeaders[pair.key as String] = value
                }
            }
        }
        // The source's referer replaces any header entry stored under exactly "Referer".
        if (!selectedSource.referer.isNullOrBlank()) {
            customHeaders["Referer"] = selectedSource.referer
        }

        // Unify the User-Agent used for the data source
        val spoofedUA = raw?.get("User-Agent") as String? ?: raw?.get("user-agent") as String?
            ?: activity.intent.getStringExtra("User-Agent")
            ?: DirectMovieBoxProvider.getUserAgent()

        // The chosen agent comes from the source's User-Agent header (either casing), then the
        // intent extra, then the provider default. It is set on the factory and also written into
        // the default headers, replacing any "User-Agent" entry copied above.
        activity.okHttpFactory?.setUserAgent(spoofedUA)
        customHeaders["User-Agent"] = spoofedUA

        // The headers are applied before prepare() below starts loading, so the stream requests
        // carry them.
        activity.okHttpFactory?.setDefaultRequestProperties(customHeaders)

        // 3. Set Media Item with spoofed headers
        val mediaItem = activity.buildMediaItem(selectedSource.url, activity.externalSubtitles)
        activity.player?.setMediaItem(mediaItem)

        // Track Subtitles resolution
        val defaultSubLang = prefs.getString("vod_pref_sub_lang", "default") ?: "default"
        // "off" disables text tracks, any other non-default value enables them and prefers that
        // language, and "default" leaves track selection untouched.
        if (defaultSubLang != "default") {
            val builder = activity.player?.trackSelectionParameters?.buildUpon()
            if (defaultSubLang == "off") {
                builder?.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            } else {
                builder?.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                builder?.setPreferredTextLanguage(defaultSubLang)
            }
            // The parameters are rebuilt from the builder and assigned back to the player to take
            // effect.
            builder?.build()?.let { activity.player?.trackSelectionParameters = it }
        }

        activity.player?.prepare()
        activity.player?.playWhenReady = true

        // Call setupInteractionHandlers
        activity.setupInteractionHandlers()
    }


}
