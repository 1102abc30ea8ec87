package com.telsara.app.ui

import android.net.Uri
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlin.math.abs

/*
 * The subtitle file steps that VodPlayerActivity.loadSubtitles and the captions button call: a
 * short status toast, fetching a subtitle into the cache, telling its format from its first
 * characters and attaching the file to the playing item.
 */

/**
 * Shows msg as a short toast. The toast before it is cancelled first, so quick successive
 * messages ("Loading subtitles...", then a failure) do not queue up.
 */
fun VodPlayerActivity.showMessage(msg: String) {
    currentToast?.cancel()
    currentToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT).also { it.show() }
}

/**
 * Reads the subtitle at url through loadSubtitleText (local paths, content URIs, or a download
 * with its "#enc=…&lang=…" hints) and stores the decoded text under
 * cacheDir/subtitles/<dirName>, named by the URL's hash. Runs on the caller's thread, so
 * loadSubtitles calls it on the IO dispatcher. Any failure, or an empty text, gives null.
 */
fun VodPlayerActivity.downloadSubtitle(url: String, dirName: String): File? {
    return try {
        val text = loadSubtitleText(url, "")
        if (text.isBlank()) return null
        val dir = File(cacheDir, "subtitles/$dirName").also { if (!it.exists()) it.mkdirs() }
        val ext = if (url.substringBefore("?").substringBefore("#").endsWith(".vtt", ignoreCase = true)) "vtt" else "srt"
        val file = File(dir, "${abs(url.hashCode())}.$ext")
        file.writeText(text, Charsets.UTF_8)
        file
    } catch (e: Exception) {
        null
    }
}

/**
 * Tells the subtitle format from the file's first characters rather than its name, since
 * downloaded subtitles often carry no usable extension. Gives the MIME type and the matching
 * extension: WebVTT for a "WEBVTT" header, SSA/ASS for "[Script Info]", TTML for an XML or <tt>
 * document, and SubRip for anything else.
 */
fun VodPlayerActivity.detectSubtitleTypeFromPayload(file: File): Pair<String, String> {
    val head = file.bufferedReader(Charsets.UTF_8).use { reader ->
        val buffer = CharArray(512)
        val count = reader.read(buffer)
        if (count > 0) String(buffer, 0, count) else ""
    }.trimStart('\uFEFF', ' ', '\t', '\r', '\n')
    return when {
        head.startsWith("WEBVTT", ignoreCase = true) -> MimeTypes.TEXT_VTT to "vtt"
        head.startsWith("[Script Info]", ignoreCase = true) -> MimeTypes.TEXT_SSA to "ass"
        head.startsWith("<?xml", ignoreCase = true) || head.startsWith("<tt", ignoreCase = true) -> MimeTypes.APPLICATION_TTML to "ttml"
        else -> MimeTypes.APPLICATION_SUBRIP to "srt"
    }
}

/**
 * Attaches file as the default subtitle of the item for contentUrl and reloads it at the
 * current position, with text tracks enabled so the new subtitle shows at once.
 */
fun VodPlayerActivity.setSubtitleByFile(player: ExoPlayer, file: File, mimeType: String, contentUrl: String) {
    val position = player.currentPosition.coerceAtLeast(0L)
    val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(file))
        .setMimeType(mimeType)
        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
        .build()
    val item = buildMediaItem(contentUrl).buildUpon()
        .setSubtitleConfigurations(listOf(subtitle))
        .build()
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .build()
    player.setMediaItem(item, position)
    player.prepare()
    player.playWhenReady = true
}

/**
 * The captions button: switches the text track type off when it is on and back on when it is
 * off. Without a player it does nothing.
 */
fun VodPlayerActivity.toggleCaptions() {
    val player = exoPlayer ?: return
    val disabled = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !disabled)
        .build()
}
