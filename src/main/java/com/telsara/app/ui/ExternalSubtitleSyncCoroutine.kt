/*
 * Obtains subtitle text for a stream and writes a version of it that the player can use. The
 * cached raw file is reused only when the URL saved in preferences under
 * vod_ext_sub_url_<streamId> equals the requested one; otherwise the subtitle is downloaded and
 * the raw file is overwritten. A nonzero placement passes the text through convertTimestamps, and
 * the result goes to a separate edited file that main-thread code receives. applyExternalSubtitle
 * hands it to saveExternalSubtitle and reports failures through handleVodPlayerError, while
 * syncExternalSubtitle runs AddExternalTrackCoroutine and only logs failures.
 */
package com.telsara.app.ui

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the edited subtitle file for a stream and hands it to the main thread. Any failure is
 * logged and reported through handleVodPlayerError.
 */
internal suspend fun VodPlayerActivity.applyExternalSubtitle(streamId: String, subUrl: String, placement: Int) {
    try {
        // A URL containing .vtt in any letter case selects the VTT variant of the raw file, and
        // the same test later picks the edited file.
        val rawSubFile = getRawExtSubFile(streamId, subUrl.contains(".vtt", ignoreCase = true))
        val prefs = applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
        val savedSubUrl = prefs.getString("vod_ext_sub_url_$streamId", "") ?: ""
        // A missing file, or any mismatch with the saved URL, forces a fresh download that
        // replaces the raw file.
        val subtitleText = if (rawSubFile.exists() && savedSubUrl == subUrl) {
            rawSubFile.readText()
        } else {
            val response = loadSubtitleText(subUrl, "")
            rawSubFile.writeText(response)
            response
        }
        // Placement 0 leaves the text untouched, and the raw file always keeps the unshifted text,
        // so each later placement starts from the original timings.
        val editedSubtitle = if (placement != 0) VodPlayerActivity.convertTimestamps(placement, this@applyExternalSubtitle, subtitleText) else subtitleText
        val editedSubFile = getExtSubFile(streamId, subUrl.contains(".vtt", ignoreCase = true))
        editedSubFile.writeText(editedSubtitle)
        withContext(Dispatchers.Main) { saveExternalSubtitle(this@applyExternalSubtitle, streamId, subUrl, placement, editedSubFile) }
    } catch (e: Exception) {
        Log.e("VodPlayer", "Failed to apply external subtitle", e)
        withContext(Dispatchers.Main) { handleVodPlayerError(e, 0) }
    }
}

/**
 * Follows the same pipeline as applyExternalSubtitle, but it finishes through
 * AddExternalTrackCoroutine and swallows errors after logging only the message.
 */
internal suspend fun VodPlayerActivity.syncExternalSubtitle(streamId: String, subUrl: String, placement: Int) {
    try {
        val rawSubFile = getRawExtSubFile(streamId, subUrl.contains(".vtt", ignoreCase = true))

        val prefs = applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
        val savedSubUrl = prefs.getString("vod_ext_sub_url_$streamId", "") ?: ""

        val subtitleText = if (rawSubFile.exists() && savedSubUrl == subUrl) {
            rawSubFile.readText()
        } else {
            val response = loadSubtitleText(subUrl, "")
            rawSubFile.writeText(response)
            response
        }

        val editedSubtitle = if (placement != 0) VodPlayerActivity.convertTimestamps(placement, this@syncExternalSubtitle, subtitleText) else subtitleText
        val editedSubFile = getExtSubFile(streamId, subUrl.contains(".vtt", ignoreCase = true))
        editedSubFile.writeText(editedSubtitle)
        withContext(Dispatchers.Main, AddExternalTrackCoroutine(this@syncExternalSubtitle, subUrl, placement, editedSubFile))
    } catch (e: Exception) {
        Log.e("VodPlayer", "Live sub sync update failed: ${e.message}")
    }
}
