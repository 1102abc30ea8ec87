/*
 * Attaches a local subtitle file as an external track and reloads the playing stream so the player
 * picks it up. It rewrites the activity's subtitleTracks list, then rebuilds the media item at the
 * current position and re-enables text tracks before preparing again. With no player or no current
 * URL, only the list changes.
 */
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
        // Removing earlier External entries first means at most one external track stays in the
        // list.
        activity.subtitleTracks =
            activity.subtitleTracks.filterNot { it.name.startsWith("External") }

        // A label ending in a slash gives a blank tail, so the first 35 characters of the whole
        // label are used instead.
        var title = label.substringAfterLast('/').take(35)
        if (title.isBlank()) {
            title = label.take(35)
        }
        val subtitleLabel = if (index != 0) {
            "External: ${title} (${VodPlayerActivity.formatOffset(index.toLong())})"
        } else {
            "External: $title"
        }
        activity.subtitleTracks = activity.subtitleTracks + VodSubtitle(
            name = subtitleLabel,
            url = file.toURI().toString()
        )

        activity.exoPlayer?.let { player ->
            val position = player.currentPosition
            activity.currentUrl?.let { streamUrl ->
                player.setMediaItem(activity.buildMediaItem(streamUrl), position)
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .build()
                player.prepare()
            }
        }
    }
}
