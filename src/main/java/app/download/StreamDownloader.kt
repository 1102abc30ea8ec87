package app.download

import android.content.Context
import android.util.Log
import androidx.work.WorkManager
import app.data.download.DownloadedItem
import com.telsara.app.providers.TvType
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

private const val TAG = "StreamDownloader"

/** One client for every request of the downloads: manifests, keys, segments and files. */
private val client = OkHttpClient()

fun getItemDir(context: Context, item: DownloadedItem): File {
    val base = File(context.filesDir, "downloads")
    return if (item.type == TvType.Movie || (item.season == 0 && item.episode == 0))
        File(base, "movies/${sanitizeFileName(item.contentId)}")
    else
        File(base, "series/${sanitizeFileName(item.contentId)}/s${item.season}e${item.episode}")
}

/**
 * The name has no extension; downloadStream appends one per format.
 */
fun getVideoFile(context: Context, item: DownloadedItem): File =
    getItemDir(context, item).also { it.mkdirs() }.resolve("video")

fun getSubtitleFile(context: Context, item: DownloadedItem, subtitleUrl: String): File {
    val ext = if (subtitleUrl.contains(".vtt", true)) "vtt" else "srt"
    // Use the item's actual language if available, otherwise fall back to "unknown"
    val langSlug = (item.subtitleLang ?: "unknown").replace(" ", "_").lowercase()
    // Example: language "Brazilian Portuguese" with a ".vtt" URL gives
    // "subtitle_brazilian_portuguese.vtt".
    return getItemDir(context, item).also { it.mkdirs() }.resolve("subtitle_$langSlug.$ext")
}

/**
 * The elvis branch runs when videoFilePath is null. It also runs when the path has no parent,
 * because the last let then yields null.
 */
fun deleteDownload(context: Context, item: DownloadedItem) {
    // Clean up the downloaded files and any leftover .tmp files for this download
    item.videoFilePath?.let {
        File(it).takeIf(File::exists)?.delete()
        File("$it.tmp").takeIf(File::exists)?.delete()
        // The audio sibling exists only for paths containing ".mp4". For example, "x/video.mp4"
        // becomes "x/video.audio.mp4".
        val audio = it.replace(".mp4", ".audio.mp4")
        if (audio != it) {
            File(audio).takeIf(File::exists)?.delete()
            File("$audio.tmp").takeIf(File::exists)?.delete()
        }
        // Remove the containing folder once it is empty
        File(it).parentFile?.let { d -> if (d.listFiles()?.isEmpty() == true) d.delete() }
    } ?: getItemDir(context, item).takeIf(File::exists)?.run {
        // listFiles is not recursive, so a subfolder is removed only if it is already empty, and
        // the folder itself only once nothing is left.
        listFiles()?.forEach { f -> f.delete() }
        if (listFiles()?.isEmpty() == true) delete()
    }
    item.subtitleFilePath?.let { File(it).takeIf(File::exists)?.delete(); File("$it.tmp").takeIf(File::exists)?.delete() }
}

fun cancelDownload(context: Context, contentId: String) {
    // cancelUniqueWork only affects work enqueued under exactly this name.
    WorkManager.getInstance(context).cancelUniqueWork("download_$contentId")
}

// ── HLS ───────────────────────────────────────────────────────────────────────

fun decryptSegment(data: ByteArray, keyBytes: ByteArray, iv: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/CBC/NoPadding")
    // copyOf(16) cuts a longer key or IV to 16 bytes and zero-fills a shorter one.
    val keySpec = SecretKeySpec(keyBytes.copyOf(16), "AES")
    val ivSpec  = IvParameterSpec(iv.copyOf(16))
    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
    // NoPadding needs whole 16-byte blocks, so a short or cut-off segment is rejected here before
    // doFinal.
    if (data.size % 16 != 0) {
        throw IOException("AES-128 segment is not 16-byte aligned (${data.size} bytes) — likely a truncated download")
    }
    val decrypted = cipher.doFinal(data)
    // Example: if the last byte is 0x04 and the last four bytes are all 0x04, four bytes are
    // dropped. If any of them differs, the data is returned whole.
    val padLen = decrypted.lastOrNull()?.toInt()?.and(0xFF) ?: 0
    // Strip PKCS#7 padding only when every padding byte carries the pad length
    return if (padLen in 1..16 && decrypted.takeLast(padLen).all { (it.toInt() and 0xFF) == padLen })
        decrypted.copyOf(decrypted.size - padLen)
    else decrypted
}

/**
 * Resolves a video stream URL to a local file path.
 *
 * Stream type detection (in priority order):
 *   1. URL contains ".m3u8"  → HLS
 *   2. URL contains ".mpd"   → DASH
 *   3. Anything else         → direct progressive download (MP4, etc.)
 *
 * [preferredHeight] selects the variant whose height is closest to it; 0 or less selects the highest.
 */
fun downloadStream(
    preferredHeight: Int,
    destFile: File,
    url: String,
    headers: Map<String, String>,
    onProgress: (Int) -> Unit
): String {
    // Detection is by substring anywhere in the URL, query included, and ".m3u8" is tested first,
    // so a URL containing both markers is treated as HLS.
    val isHls  = url.contains(".m3u8",  ignoreCase = true)
    val isDash = url.contains(".mpd",   ignoreCase = true)

    return when {
        isHls -> {
            // ── HLS resolution selection ──────────────────────────────────────
            // If this is a master playlist, pick the variant matching `preferredHeight`.
            var selectedUrl = url
            var playlist = fetchText(url, headers)
            if (playlist.contains("#EXT-X-STREAM-INF")) {
                val lines = playlist.lines()
                val variants = mutableListOf<Pair<Int, String>>() // Height to Absolute URL
                var i = 0
                while (i < lines.size) {
                    val line = lines[i]
                    if (line.startsWith("#EXT-X-STREAM-INF")) {
                        // Try to extract resolution height from RESOLUTION=WxH
                        val heightMatch = Regex("RESOLUTION=\\d+x(\\d+)").find(line)
                        // The URI line may follow other tag lines, which are skipped. A blank line
                        // ends the entry without adding a variant.
                        val height = heightMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
                        // The URL is on the next line(s)
                        i++
                        while (i < lines.size && lines[i].startsWith("#")) i++
                        if (i < lines.size && lines[i].isNotBlank()) {
                            val variantUrl = resolveUrl(url, lines[i])
                            variants.add(Pair(height, variantUrl))
                        }
                    }
                    i++
                }
                if (variants.isNotEmpty()) {
                    // Heights parse as 0 when RESOLUTION is missing, so such variants are chosen
                    // only by the closest-height rule or when nothing else is present.
                    val best = if (preferredHeight > 0) {
                        // Pick variant with height closest to preferredHeight
                        variants.minByOrNull { abs(it.first - preferredHeight) } ?: variants.last()
                    } else {
                        variants.maxByOrNull { it.first } ?: variants.last()  // Default to highest
                    }
                    selectedUrl = best.second
                    Log.d(TAG, "HLS variant selected: ${best.first}p -> $selectedUrl")
                }
            }
            // The master is refetched only when a variant was chosen. A media playlist passes
            // through unchanged.
            if (selectedUrl != url) playlist = fetchText(selectedUrl, headers)
            downloadHls(selectedUrl, playlist, destFile, headers, onProgress)
        }
        isDash -> downloadDash(preferredHeight, destFile, url, headers, onProgress)
        else -> {
            val ext = url
                .substringBefore("?").substringBefore("#")
                .substringAfterLast(".", "")
                .takeIf { it.length in 2..4 }
                ?.lowercase()
                ?: "mp4"
            // destFile is a base name without an extension; each format adds its own.
            val finalFile = File(destFile.parentFile, "${destFile.name}.$ext")
            finalFile.parentFile?.mkdirs()
            downloadFileWithRetry(url, headers, finalFile, onProgress, attempt = 0)
            finalFile.absolutePath
        }
    }
}

private fun downloadHls(
    url: String,
    playlist: String,
    destFile: File,
    headers: Map<String, String>,
    onProgress: (Int) -> Unit
): String {
    val lines = playlist.lines()

    // Any #EXT-X-MAP marks fMP4, so the output is written as .mp4 instead of .ts.
    val isFmp4 = playlist.contains("#EXT-X-MAP")
    val segExt  = if (isFmp4) "mp4" else "ts"
    val concatFile = File(destFile.parentFile, "${destFile.name}.$segExt")
    concatFile.parentFile?.mkdirs()

    // Without #EXT-X-MEDIA-SEQUENCE, numbering starts at 0. The numbers matter only as the default
    // IV.
    val mediaSeqBase = lines.firstNotNullOfOrNull { l ->
        Regex("""#EXT-X-MEDIA-SEQUENCE:(\d+)""").find(l)?.groupValues?.get(1)
    }?.toIntOrNull() ?: 0

    data class Segment(val url: String, val byteRange: String?, val seqNum: Int)
    val segments = mutableListOf<Segment>()
    // The most recently declared key and IV apply to all following segments.
    var encKeyBytes: ByteArray? = null
    var encIvBytes: ByteArray? = null
    var currentByteRange: String? = null
    var segIdx = mediaSeqBase

    // Initialization-segment data (#EXT-X-MAP:URI="init.mp4"). It is written at the
    // start of the output for fMP4 playlists; it is not a regular #EXTINF segment,
    // so it is kept outside the segment list.
    var initSegData: ByteArray? = null

    for (rawLine in lines) {
        val line = rawLine.trim()
        when {
            // A later #EXT-X-MAP replaces an earlier one, so only one init segment is ever
            // written.
            line.startsWith("#EXT-X-MAP") -> {
                val uriMatch   = Regex("""URI="(.*?)"""").find(line)
                val byteMatch  = Regex("""BYTERANGE="(\d+)@(\d+)"""").find(line)
                if (uriMatch != null) {
                    val mapUrl = resolveUrl(url, uriMatch.groupValues[1])
                    initSegData = if (byteMatch != null) {
                        val len = byteMatch.groupValues[1].toLong()
                        val off = byteMatch.groupValues[2].toLong()
                        fetchBytes(mapUrl, headers, length = len, offset = off)
                    } else {
                        fetchBytes(mapUrl, headers)
                    }
                }
            }
            line.startsWith("#EXT-X-KEY") -> {
                // Method names hold a hyphen (AES-128, SAMPLE-AES), so the name runs to the next comma.
                val method = Regex("""METHOD=([\w-]+)""").find(line)?.groupValues?.get(1)
                if (method == "AES-128") {
                    val keyUri = Regex("""URI="(.*?)"""").find(line)?.groupValues?.get(1)
                    val ivHex  = Regex("""IV=0x([0-9A-Fa-f]+)""").find(line)?.groupValues?.get(1)
                    if (keyUri != null) {
                        encKeyBytes = fetchBytes(resolveUrl(url, keyUri), headers)
                        // windowed(2, 2) drops a trailing odd nibble. For example, IV=0x0A0B gives
                        // two bytes, which decryptSegment then zero-fills to 16.
                        encIvBytes  = ivHex?.let {
                            it.replace(" ", "").windowed(2, 2).map { b -> b.toInt(16).toByte() }.toByteArray()
                        }
                        Log.d(TAG, "HLS AES-128 key loaded (${encKeyBytes!!.size} bytes)")
                    }
                } else {
                    // Only AES-128 can be decrypted here; any other method fails the download.
                    concatFile.delete()
                    throw IOException("Unsupported HLS encryption method: $method")
                }
            }
            // Only the length@offset form is matched. It applies to the next URI line alone and is
            // then cleared.
            line.startsWith("#EXT-X-BYTERANGE") -> {
                Regex("""(\d+)@(\d+)""").find(line)?.let { m ->
                    currentByteRange = "${m.groupValues[1]}@${m.groupValues[2]}"
                }
            }
            line.startsWith("#") -> { /* skip */ }
            line.isNotBlank() -> {
                segments.add(Segment(resolveUrl(url, line), currentByteRange, segIdx++))
                currentByteRange = null
            }
        }
    }

    if (segments.isEmpty()) {
        concatFile.delete()
        throw IOException("HLS playlist contained no segments: $url")
    }

    FileOutputStream(concatFile).use { out ->
        // fMP4 output must start with the initialization segment (#EXT-X-MAP).
        initSegData?.let { out.write(it) }
        segments.forEachIndexed { idx, seg ->
            val data = if (seg.byteRange != null) {
                val parts = seg.byteRange.split("@")
                fetchBytes(seg.url, headers, length = parts[0].toLong(), offset = parts[1].toLong())
            } else {
                fetchBytes(seg.url, headers)
            }
            // Decryption runs only after the whole playlist has been parsed, so the last key and
            // IV read are the ones used for every segment.
            val finalData = if (encKeyBytes != null) {
                // Without an explicit IV, the segment's media sequence number is the IV
                decryptSegment(data, encKeyBytes!!, encIvBytes ?: seg.seqNum.toLong().let { sq ->
                    ByteArray(16).also { iv ->
                        var v = sq and 0xFFFFFFFFL
                        // Only the low 32 bits of the sequence number are used, written big-endian
                        // into the last 8 bytes. Sequence 258 gives iv[14] = 0x01, iv[15] = 0x02,
                        // and every other byte 0.
                        for (i in 15 downTo 8) { iv[i] = (v and 0xFF).toByte(); v = v shr 8 }
                    }
                })
            } else data
            out.write(finalData)
            // Example: after 3 of 8 segments, 3*100/8 gives 37.
            if (segments.isNotEmpty()) onProgress(((idx + 1) * 100 / segments.size).coerceIn(0, 100))
        }
    }
    Log.i(TAG, "HLS download complete: ${concatFile.absolutePath} (${segments.size} segments, ${concatFile.length() / 1024} KB)")

    return concatFile.absolutePath
}

// ── DASH ──────────────────────────────────────────────────────────────────────

data class DashRepresentation(
    val id: String?,
    val mimeType: String?,
    val height: Int,
    val bandwidth: Int,
    val baseUrl: String,
    val initSource: String?,
    val template: DashTemplate?,
    val timelines: List<DashSegmentEntry>,
    val segUrls: List<String>,
    val protectedContent: Boolean
)

data class DashTemplate(
    val init: String?,
    val media: String?,
    val duration: Long?,
    val timescale: Long,
    val startNumber: Long,
    val totalDuration: Double
)

data class DashSegmentEntry(
    val startTime: Long?,
    val duration: Long,
    val repeat: Long?
)

private fun DashRepresentation.resolveInitUrl(manifestUrl: String): String? {
    val initPath = initSource ?: template?.init ?: return null
    return resolveUrl(resolveUrl(manifestUrl, baseUrl), initPath)
}

private fun DashRepresentation.buildSegmentUrls(manifestUrl: String): List<Pair<String, Double>> {
    val docBase = resolveUrl(manifestUrl, baseUrl)
    val segs = mutableListOf<Pair<String, Double>>()

    template?.let { t ->
        val mediaTpl = t.media ?: return@let
        val timescale = t.timescale
        // The fixed-duration form is used only when the MPD gave a total duration. Otherwise the
        // SegmentTimeline is expanded.
        if (t.duration != null && t.duration > 0L && t.totalDuration > 0.0) {
            val durationTicks = t.duration.toDouble()
            val segSecs = durationTicks / timescale.toDouble()
            // Example: duration 180000 and timescale 90000 give 2 s segments. A 61 s presentation
            // then needs ceil(30.5) = 31 segments, with times i*180000.
            val count = kotlin.math.ceil(t.totalDuration / segSecs).toInt()
            for (i in 0 until count) {
                segs.add(
                    buildUrl(
                        docBase,
                        mediaTpl,
                        number = t.startNumber + i,
                        time = (i * durationTicks).toLong()
                    ) to segSecs
                )
            }
        } else {
            var number = t.startNumber
            var time = 0L
            timelines.forEach { entry ->
                val startTime = entry.startTime ?: time
                val repeatCount = entry.repeat ?: 0L
                // r counts extra repeats: r=2 gives three segments. A negative r gives none for
                // that entry.
                for (i in 0..repeatCount) {
                    val timedDuration = startTime + entry.duration * i
                    segs.add(
                        buildUrl(
                            docBase,
                            mediaTpl,
                            number = number,
                            time = timedDuration
                        ) to (entry.duration.toDouble() / timescale.toDouble())
                    )
                    number += 1
                }
                // With no t on the next S, it continues from here. For example, t=0 d=4000 r=2
                // gives times 0, 4000, 8000, and the next start is 12000.
                time = startTime + entry.duration * (repeatCount + 1)
            }
        }
    }

    if (segs.isEmpty()) {
        // An explicit SegmentList is used only when the template produced nothing. Each entry is
        // assumed to last 10 s.
        segUrls.forEach { media -> segs.add(resolveUrl(docBase, media) to 10.0) }
    }
    return segs
}

fun downloadDash(
    preferredHeight: Int,
    destFile: File,
    url: String,
    headers: Map<String, String>,
    onProgress: (Int) -> Unit
): String {
    val mpdText = fetchText(url, headers)
    val reps = mutableListOf<DashRepresentation>()
    var adaptMime: String? = null
    var totalDuration = 0.0
    var adaptBase: String = ""; var adaptInit: String? = null; var adaptTemplate: DashTemplate? = null
    val adaptSegs = mutableListOf<DashSegmentEntry>(); val adaptUrls = mutableListOf<String>()
    var curRep: DashRepresentation? = null
    val repSegs = mutableListOf<DashSegmentEntry>(); val repUrls = mutableListOf<String>()
    var repInit: String? = null; var repTemplate: DashTemplate? = null; var repBase: String? = null
    // Attributes of the current SegmentTemplate; the template is built when its tag closes
    var tplInit: String? = null; var tplMedia: String? = null; var tplDuration: Long? = null
    var tplTimescale: Long = 1L; var tplStartNumber: Long = 1L
    var inSegList = false; var inRep = false; var inSegTemplate = false
    var inBaseURL = false; var baseURLText = StringBuilder()
    val factory = XmlPullParserFactory.newInstance(); factory.setNamespaceAware(false)
    val parser = factory.newPullParser(); parser.setInput(mpdText.reader())
    var evtType = parser.eventType
    while (evtType != XmlPullParser.END_DOCUMENT) {
        when (evtType) {
            XmlPullParser.START_TAG -> {
                val tag = parser.name ?: ""
                val attrs = mutableMapOf<String, String>()
                for (i in 0 until parser.attributeCount) attrs[parser.getAttributeName(i)] = parser.getAttributeValue(i) ?: ""
                // Tags inside a Representation fill the rep* state, and those outside it fill the
                // adapt* state. An AdaptationSet without mimeType or contentType keeps the
                // previous set's type.
                when (tag) {
                    "MPD" -> {
                        val durStr = attrs["mediaPresentationDuration"]
                        // Example: "PT1H2M3.5S" gives 3600 + 120 + 3.5 = 3723.5 seconds. This tag
                        // is the root, so the value is set before any SegmentTemplate closes and
                        // copies it.
                        totalDuration = durStr?.let { s ->
                            // PT#H#M#S — skip everything up to the 'T'
                            val rem = s.indexOf('T').let { if (it >= 0) s.substring(it + 1) else s.substringAfter("PT", s) }
                            val m = Regex("""(?:(\d+)H)?(?:(\d+)M)?(?:([\d.]+)S)?""").find(rem)
                            if (m != null) (m.groupValues[1].toDoubleOrNull() ?: 0.0) * 3600 + (m.groupValues[2].toDoubleOrNull() ?: 0.0) * 60 + (m.groupValues[3].toDoubleOrNull() ?: 0.0) else 0.0
                        } ?: 0.0
                    }
                    "AdaptationSet" -> { adaptMime = attrs["mimeType"] ?: attrs["contentType"] ?: adaptMime; adaptBase = ""; adaptInit = null; adaptTemplate = null; adaptSegs.clear(); adaptUrls.clear() }
                    "Representation" -> { curRep = DashRepresentation(id = attrs["id"], mimeType = attrs["mimeType"] ?: adaptMime, height = attrs["height"]?.toIntOrNull() ?: 0, bandwidth = attrs["bandwidth"]?.toIntOrNull() ?: 0, baseUrl = "", initSource = null, template = null, segUrls = emptyList(), timelines = emptyList(), protectedContent = false); repInit = null; repTemplate = null; repBase = null; repSegs.clear(); repUrls.clear(); inRep = true; inSegList = false; inSegTemplate = false; tplInit = null; tplMedia = null; tplDuration = null; tplTimescale = 1L; tplStartNumber = 1L }
                    "SegmentTemplate" -> { tplInit = attrs["initialization"]; tplMedia = attrs["media"]; tplDuration = attrs["duration"]?.toLongOrNull(); tplTimescale = attrs["timescale"]?.toLongOrNull() ?: 1L; tplStartNumber = attrs["startNumber"]?.toLongOrNull() ?: 1L; inSegTemplate = true }
                    "S" -> { val s = DashSegmentEntry(attrs["t"]?.toLongOrNull(), attrs["d"]?.toLongOrNull() ?: 0L, attrs["r"]?.toLongOrNull()); if (inSegTemplate) { if (inRep) repSegs.add(s) else adaptSegs.add(s) } }
                    "SegmentList" -> inSegList = true
                    "SegmentBase" -> if (inRep) repInit = attrs["initialization"] ?: repInit else adaptInit = attrs["initialization"] ?: adaptInit
                    "Initialization" -> if (inRep) repInit = attrs["sourceURL"] ?: repInit else adaptInit = attrs["sourceURL"] ?: adaptInit
                    "SegmentURL" -> if (inSegList) { val m = attrs["media"]; if (m != null) { if (inRep) repUrls.add(m) else adaptUrls.add(m) } }
                    "ContentProtection" -> if (inRep) curRep = curRep?.copy(protectedContent = true)
                    "BaseURL" -> { inBaseURL = true; baseURLText = StringBuilder() }
                }
            }
            XmlPullParser.TEXT -> if (inBaseURL) baseURLText.append(parser.text?.trim() ?: "")
            XmlPullParser.END_TAG -> {
                // At the end of a Representation, its own BaseURL, init, template and lists win.
                // Empty or null ones are inherited from the enclosing AdaptationSet.
                when (parser.name) {
                    "Representation" -> { if (inRep && curRep != null) reps.add(curRep.copy(baseUrl = repBase ?: adaptBase, initSource = repInit ?: adaptInit, template = repTemplate ?: adaptTemplate, segUrls = repUrls.ifEmpty { adaptUrls }.toList(), timelines = repSegs.ifEmpty { adaptSegs }.toList())); curRep = null; inRep = false }
                    "SegmentList" -> inSegList = false
                    "SegmentTemplate" -> { val t = DashTemplate(tplInit, tplMedia, tplDuration, tplTimescale, tplStartNumber, totalDuration); if (inRep) repTemplate = t else adaptTemplate = t; inSegTemplate = false }
                    "BaseURL" -> { inBaseURL = false; val t = baseURLText.toString(); if (inRep) repBase = t else adaptBase = t }
                }
            }
        }
        evtType = parser.next()
    }

    val videos = reps.filter { (it.mimeType?.contains("video", true)) == true }
    val audios = reps.filter { (it.mimeType?.contains("audio", true)) == true }
    if (videos.isEmpty()) throw IOException("DASH manifest has no video Representation to download")
    if (videos.any { it.protectedContent }) {
        throw IOException("Encrypted DASH (DRM) is not supported for offline download")
    }

    val selectedVideo = when {
        // minByOrNull keeps the first of equally close heights. For example, a preference of 700
        // among 480, 720 and 1080 picks 720.
        preferredHeight > 0 -> videos.minByOrNull { abs(it.height - preferredHeight) } ?: videos.maxByOrNull { it.height }
        else -> videos.maxByOrNull { it.height }
    } ?: videos.first()
    // Representations whose type names neither video nor audio are ignored. Audio is chosen by
    // highest bandwidth.
    val selectedAudio = audios.maxByOrNull { it.bandwidth } ?: audios.firstOrNull()

    val videoInitUrl = selectedVideo.resolveInitUrl(url)
    val videoBandwidth = selectedVideo.bandwidth
    val videoSegments = selectedVideo.buildSegmentUrls(url)
    if (videoSegments.isEmpty()) {
        throw IOException("DASH Representation '${selectedVideo.id}' exposes no media segments")
    }

    val audioInitUrl = selectedAudio?.resolveInitUrl(url)
    val audioSegments = selectedAudio?.buildSegmentUrls(url).orEmpty()

    val videoFile = File(destFile.parentFile, "${destFile.name}.mp4")
    val audioFile = selectedAudio?.let { File(destFile.parentFile, "${destFile.name}.audio.mp4") }
    videoFile.parentFile?.mkdirs()

    Log.d(TAG, "DASH variant: ${selectedVideo.height}p (${selectedVideo.mimeType}) -> ${videoSegments.size} segments")
    if (selectedAudio != null) {
        Log.d(TAG, "DASH audio: ${selectedAudio.bandwidth} bps (${selectedAudio.mimeType}) -> ${audioSegments.size} segments")
    }

    var totalDownloaded = 0
    // Video and audio share one counter, so with 30 segments of each, progress reaches 50 once
    // video is done.
    val totalItems = videoSegments.size + audioSegments.size

    val videoM3u8File = File(destFile.parentFile, "${destFile.name}.video.m3u8")
    // Init and media segments go into one file. The playlist points into it by byte range, so the
    // .mp4 and the .m3u8 files must stay in the same folder.
    FileOutputStream(videoFile).use { out ->
        val playlist = java.io.PrintWriter(java.io.BufferedWriter(java.io.OutputStreamWriter(FileOutputStream(videoM3u8File), Charsets.UTF_8), 8192))
        playlist.println("#EXTM3U")
        playlist.println("#EXT-X-VERSION:7")
        val maxDur = videoSegments.maxOfOrNull { it.second } ?: 10.0
        // The target duration must be a whole number no smaller than any segment: a maximum of
        // 4.004 s gives 5.
        playlist.println("#EXT-X-TARGETDURATION:${kotlin.math.ceil(maxDur).toInt().coerceAtLeast(1)}")
        playlist.println("#EXT-X-PLAYLIST-TYPE:VOD")
        var currentOffset: Long = 0

        if (videoInitUrl != null) {
            val data = fetchBytes(videoInitUrl, headers)
            out.write(data)
            // Example: an 800-byte init gives BYTERANGE 800@0. A following 5000-byte segment is
            // then listed as 5000@800, and the next offset is 5800.
            playlist.println("#EXT-X-MAP:URI=\"${videoFile.name}\",BYTERANGE=\"${data.size}@0\"")
            currentOffset += data.size.toLong()
        }
        videoSegments.forEach { (segUrl, duration) ->
            val data = fetchBytes(segUrl, headers)
            out.write(data)
            playlist.println("#EXTINF:$duration,")
            playlist.println("#EXT-X-BYTERANGE:${data.size}@$currentOffset")
            playlist.println(videoFile.name)
            currentOffset += data.size.toLong()
            totalDownloaded++
            if (totalItems > 0) onProgress(((totalDownloaded * 100) / totalItems).coerceIn(0, 100))
        }
        playlist.println("#EXT-X-ENDLIST")
        playlist.close()
    }

    if (audioFile != null && selectedAudio != null) {
        val audioM3u8File = File(destFile.parentFile, "${destFile.name}.audio.m3u8")
        FileOutputStream(audioFile).use { out ->
            val playlist = java.io.PrintWriter(java.io.BufferedWriter(java.io.OutputStreamWriter(FileOutputStream(audioM3u8File), Charsets.UTF_8), 8192))
            playlist.println("#EXTM3U")
            playlist.println("#EXT-X-VERSION:7")
            val maxDur = audioSegments.maxOfOrNull { it.second } ?: 10.0
            playlist.println("#EXT-X-TARGETDURATION:${kotlin.math.ceil(maxDur).toInt().coerceAtLeast(1)}")
            playlist.println("#EXT-X-PLAYLIST-TYPE:VOD")
            var currentOffset: Long = 0

            if (audioInitUrl != null) {
                val data = fetchBytes(audioInitUrl, headers)
                out.write(data)
                playlist.println("#EXT-X-MAP:URI=\"${audioFile.name}\",BYTERANGE=\"${data.size}@0\"")
                currentOffset += data.size.toLong()
            }
            audioSegments.forEach { (segUrl, duration) ->
                val data = fetchBytes(segUrl, headers)
                out.write(data)
                playlist.println("#EXTINF:$duration,")
                playlist.println("#EXT-X-BYTERANGE:${data.size}@$currentOffset")
                playlist.println(audioFile.name)
                currentOffset += data.size.toLong()
                totalDownloaded++
                if (totalItems > 0) onProgress(((totalDownloaded * 100) / totalItems).coerceIn(0, 100))
            }
            playlist.println("#EXT-X-ENDLIST")
            playlist.close()
        }

        // Master playlist referencing the video playlist and the audio group
        val masterM3u8 = File(videoFile.absolutePath + ".m3u8")
        // The master sits at the returned .mp4 path plus ".m3u8". It refers to the media playlists
        // by bare file name.
        java.io.PrintWriter(java.io.BufferedWriter(java.io.OutputStreamWriter(FileOutputStream(masterM3u8), Charsets.UTF_8), 8192)).use { master ->
            master.println("#EXTM3U")
            master.println("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"Default Audio\",DEFAULT=YES,AUTOSELECT=YES,URI=\"${audioM3u8File.name}\"")
            // Bandwidth is floored at 1000 because a Representation without the attribute parses
            // as 0.
            val bw = videoBandwidth.takeIf { it >= 1000 } ?: 1000
            master.println("#EXT-X-STREAM-INF:BANDWIDTH=$bw,AUDIO=\"audio\"")
            master.println(videoM3u8File.name)
        }
    } else {
        // Video only, no audio chunks
        val masterM3u8 = File(videoFile.absolutePath + ".m3u8")
        java.io.PrintWriter(java.io.BufferedWriter(java.io.OutputStreamWriter(FileOutputStream(masterM3u8), Charsets.UTF_8), 8192)).use { master ->
            master.println("#EXTM3U")
            val bw = videoBandwidth.takeIf { it >= 1000 } ?: 1000
            master.println("#EXT-X-STREAM-INF:BANDWIDTH=$bw")
            master.println(videoM3u8File.name)
        }
    }

    Log.i(TAG, "DASH download complete: ${videoFile.absolutePath} (video: ${videoSegments.size} segs, audio: ${audioSegments.size} segs)")
    return videoFile.absolutePath
}

private fun buildUrl(base: String, mediaTpl: String, number: Long, time: Long): String {
    // A width is applied as zero padding only, never truncation: "$Number%05d$" with 7 gives
    // "00007".
    val r = mediaTpl.replace("\$Number$", number.toString())
        .replace(Regex("\\\$Number%0(\\d+)d\\\$")) { number.toString().padStart(it.groupValues[1].toInt(), '0') }
        .replace("\$Time$", time.toString())
        .replace(Regex("\\\$Time%0(\\d+)d\\\$")) { time.toString().padStart(it.groupValues[1].toInt(), '0') }
    return resolveUrl(base, r)
}

// ── Utility ───────────────────────────────────────────────────────────────────

/**
 * Streams a URL to [file] through a ".tmp" file, resuming a partial download with a Range request.
 * A 416 or 400 answer drops the partial file and restarts the download once from zero.
 * Throws [IOException] on any other HTTP error or an empty response.
 */
fun downloadFileWithRetry(url: String, headers: Map<String, String>, file: File, onProgress: (Int) -> Unit, attempt: Int) {
    val tempFile = File(file.absolutePath + ".tmp")
    tempFile.parentFile?.mkdirs()
    
    val existingSize = if (tempFile.exists()) tempFile.length() else 0L
    
    val reqBuilder = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }
    if (existingSize > 0) {
        reqBuilder.header("Range", "bytes=$existingSize-")
        Log.d("DownloadRepository", "Requesting HTTP range bytes=$existingSize- for ${file.name}")
    }
    
    client.newCall(reqBuilder.build()).execute().use { resp ->
        val code = resp.code
        if (!resp.isSuccessful) {
            // 416 or 400 on the first attempt: reset the partial file and download from 0.
            if ((code == 416 || code == 400) && attempt < 1) {
                // The recursion is bounded: attempt 1 no longer qualifies, so a second 416 or 400
                // throws.
                tempFile.delete()
                downloadFileWithRetry(url, headers, file, onProgress, attempt + 1)
                return
            }
            throw IOException("HTTP $code for $url")
        }
        
        val isResume = code == 206
        val body = resp.body ?: throw IOException("Empty response body for $url")
        // For a 206 answer, the server's length covers only the rest. For example, 4 MB kept plus
        // 6 MB sent gives a total of 10 MB, and progress starts at 40%.
        val total = if (isResume) body.contentLength() + existingSize else body.contentLength()
        
        // A 200 answer ignores the Range header and sends the whole body, so the partial file is
        // dropped and writing starts over.
        val effectiveExisting = if (isResume) existingSize else {
            tempFile.delete()
            0L
        }
        
        var downloaded = effectiveExisting
        body.byteStream().use { input ->
            FileOutputStream(tempFile, isResume).use { out ->
                val buf = ByteArray(16_384)
                var n: Int
                while (input.read(buf).also { n = it } != -1) {
                    out.write(buf, 0, n)
                    downloaded += n
                    // Progress is reported only when the total length is known and positive.
                    if (total > 0) onProgress(((downloaded * 100) / total).toInt().coerceIn(0, 100))
                }
            }
        }
        
        // Rename the completed .tmp file to the final destination
        tempFile.renameTo(file)
        Log.d("DownloadRepository", "Downloaded ${file.name} (${downloaded / 1024} KB)")
    }
}

fun downloadFile(url: String, headers: Map<String, String>, file: File, onProgress: (Int) -> Unit) {
    downloadFileWithRetry(url, headers, file, onProgress, attempt = 0)
}

/** Fetches a URL into memory, optionally limited to a byte range. */
fun fetchBytes(url: String, headers: Map<String, String>, length: Long? = null, offset: Long? = null): ByteArray {
    val req = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }
    
    if (length != null && offset != null) {
        // HTTP ranges are inclusive: offset 1000 with length 500 requests bytes=1000-1499.
        val end = offset + length - 1
        req.header("Range", "bytes=$offset-$end")
    } else if (offset != null) {
        req.header("Range", "bytes=$offset-")
    }
    
    // The whole body is held in memory, so this is meant for segments, keys and init data, not
    // full files.
    return client.newCall(req.build()).execute().use { response ->
        if (!response.isSuccessful && response.code != 206)
            throw IOException("HTTP ${response.code} fetching $url")
        response.body?.bytes() ?: throw IOException("Empty body for $url")
    }
}

fun fetchText(url: String, headers: Map<String, String>): String {
    val req = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
    return client.newCall(req).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code} fetching $url")
        response.body?.string() ?: throw IOException("Empty body for $url")
    }
}

fun resolveUrl(base: String, ref: String): String {
    val r = ref.trim()
    if (r.startsWith("http://", ignoreCase = true) || r.startsWith("https://", ignoreCase = true)) return r
    // A protocol-relative reference is always given https, whatever the base scheme was.
    if (r.startsWith("//")) return "https:$r"
    return try {
        java.net.URI(base).resolve(r).toString()
    } catch (_: Exception) {
        // If the base cannot be parsed as a URI, the reference is appended to everything before
        // the base's last slash.
        val root = base.substringBeforeLast("/")
        "$root/$r"
    }
}

/**
 * Every character outside letters, digits, '_' and '-' becomes '_', and the result is cut to 80
 * characters. For example, "abc:12" becomes "abc_12".
 */
fun sanitizeFileName(input: String): String =
    input.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(80)
