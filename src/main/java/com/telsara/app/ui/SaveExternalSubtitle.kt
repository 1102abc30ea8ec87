/*
 * Saves an external subtitle's URL and offset per vodId, replaces the player's external track
 * entry with one pointing at the local file, re-enables text tracks, and reloads the current
 * stream at the same position.
 */
package com.telsara.app.ui

import android.content.Context
import android.widget.Toast
import androidx.media3.common.C
import java.io.File

suspend fun saveExternalSubtitle(
    activity: VodPlayerActivity,
    vodId: String,
    subtitleUrl: String,
    offset: Int,
    subtitleFile: File
) {
    val appContext = activity.applicationContext
    appContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE).edit()
        .putString("vod_ext_sub_url_$vodId", subtitleUrl).apply()
    appContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE).edit()
        .putInt("vod_ext_sub_offset_$vodId", offset).apply()

    Toast.makeText(activity, "External subtitle saved", Toast.LENGTH_SHORT).show()

    // Drops every earlier entry named with the External prefix; the new label keeps that prefix,
    // so after each call exactly one such entry remains.
    activity.subtitleTracks = activity.subtitleTracks.filterNot {
        it.name.startsWith("External")
    }

    val tempName = subtitleUrl.substringAfterLast('/').take(35)
    // A URL ending in '/' has an empty last segment, so its first 35 characters are used instead.
    val cleanSubName = if (tempName.isBlank()) subtitleUrl.take(35) else tempName
    val nameLabel = if (offset != 0) {
        "External: $cleanSubName (${VodPlayerActivity.formatOffset(offset.toLong())})"
    } else {
        "External: $cleanSubName"
    }
    val uri = subtitleFile.toURI().toString()
    activity.subtitleTracks = activity.subtitleTracks.plus(VodSubtitle(nameLabel, uri))

    activity.exoPlayer?.run {
        trackSelectionParameters =
            trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .build()
    }

    // Read before setMediaItem replaces the item, so reloading resumes where playback was.
    val pos = activity.exoPlayer?.currentPosition ?: 0L
    activity.currentUrl?.let { streamUrl ->
        val newMediaItem = activity.buildMediaItem(streamUrl)
        activity.exoPlayer?.setMediaItem(newMediaItem, pos)
        activity.exoPlayer?.prepare()
    }
}
