package com.telsara.app.ui

import androidx.media3.common.C
import java.io.File
import kotlinx.coroutines.CoroutineScope

class AddExternalTrackCoroutine(
    val activity: VodPlayerActivity,
    val label: String,
    val index: Int,
    val file: File,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Drops earlier "External" entries, so at most one external subtitle stays in the list.
        activity.externalSubtitles =
            activity.externalSubtitles.filterNot { it.name.startsWith("External") }

        var title = o9.l_2.q0(35, o9.l_2.n0(label))
        if (title.isBlank()) {
            title = o9.l_2.q0(35, label)
        }
        // A non-zero index appends the formatted offset to the label. Zero leaves the label plain.
        val subtitleLabel = if (index != 0) {
            "External: ${title} (${VodPlayerActivity.formatOffset(index)})"
        } else {
            "External: $title"
        }
        activity.externalSubtitles = activity.externalSubtitles + VodSubtitle(
            name = subtitleLabel,
            url = file.toURI().toString()
        )

        // Reloads the stream at the saved position and re-enables text tracks. With no player or
        // stream URL, only the list changes.
        activity.exoPlayer?.let { player ->
            val position = player.currentPosition
            activity.streamUrl?.let { streamUrl ->
                player.setMediaItem(activity.buildMediaItemFromUrl(streamUrl), position)
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .build()
                player.prepare()
            }
        }
    }
}
