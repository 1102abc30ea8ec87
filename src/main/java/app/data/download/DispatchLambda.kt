/*
 * Maps a single argument to a result chosen by kind, with no captured state. Kinds 0 to 3 run
 * read-only queries on the downloaded_items table through the SQLiteConnection passed as the
 * argument; each prepares a statement, reads rows and closes the statement in a finally block.
 * Kinds 0 and 2 rebuild DownloadItem objects column by column, kind 1 collects completed ids and
 * kind 3 counts active downloads. Most kinds from 4 to 25 are one-line mappers that test a file,
 * forward to label and key helpers on provider classes, score or filter VodStream objects, or read
 * a DownloadItem field. Kinds 17, 22, 23 and every kind from 26 up return Unit.
 */
package app.data.download

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import app.data.Converters
import com.telsara.app.providers.DirectMovieBoxProvider
import com.telsara.app.providers.Episode
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.FourKHDHubClient
import com.telsara.app.providers.LoadResponse
import com.telsara.app.providers.MainAPI
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.VodPlayerActivity
import com.telsara.app.ui.VodStream
import o9.e_2
import java.io.File
import java.util.ArrayList
import java.util.Locale

/**
 * kind is the only state, so every call with the same kind and argument takes the same branch.
 */
class DispatchLambda(val kind: Int) : (Any?) -> Any? {

    constructor(kind: Int, capture: Any?) : this(kind)

    /**
     * arg is cast per branch: a SQLiteConnection for kinds 0 to 3, and the type named in each cast
     * for the rest. A wrong type throws ClassCastException.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> {
            // The connection belongs to the caller. This branch only prepares and closes its own
            // statement on it.
            val connection = arg as SQLiteConnection
            // Rows are ordered newest first by downloadedAtMs, so the most recently recorded
            // download becomes element 0.
            val _sql = "SELECT * FROM downloaded_items ORDER BY downloadedAtMs DESC"
            // The statement is closed in the finally block even if a column lookup or step throws.
            val _stmt = connection.prepare(_sql)
            try {
                // Column positions are resolved by name once, before the row loop, so the mapping
                // does not depend on column order. getColumnIndexOrThrow throws if a named column
                // is absent from the result.
                val _columnIndexOfContentId = getColumnIndexOrThrow(_stmt, "contentId")
                val _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfDescription = getColumnIndexOrThrow(_stmt, "description")
                val _columnIndexOfPosterUrl = getColumnIndexOrThrow(_stmt, "posterUrl")
                val _columnIndexOfType = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfSeason = getColumnIndexOrThrow(_stmt, "season")
                val _columnIndexOfEpisode = getColumnIndexOrThrow(_stmt, "episode")
                val _columnIndexOfEpisodeTitle = getColumnIndexOrThrow(_stmt, "episodeTitle")
                val _columnIndexOfVideoFilePath = getColumnIndexOrThrow(_stmt, "videoFilePath")
                val _columnIndexOfSubtitleFilePath = getColumnIndexOrThrow(_stmt, "subtitleFilePath")
                val _columnIndexOfDownloadState = getColumnIndexOrThrow(_stmt, "downloadState")
                val _columnIndexOfVideoDownloadPercent = getColumnIndexOrThrow(_stmt, "videoDownloadPercent")
                val _columnIndexOfSubtitleDownloadPercent = getColumnIndexOrThrow(_stmt, "subtitleDownloadPercent")
                val _columnIndexOfQualityLabel = getColumnIndexOrThrow(_stmt, "qualityLabel")
                val _columnIndexOfSubtitleLang = getColumnIndexOrThrow(_stmt, "subtitleLang")
                val _columnIndexOfFileSizeBytes = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
                val _columnIndexOfDownloadedAtMs = getColumnIndexOrThrow(_stmt, "downloadedAtMs")
                val _columnIndexOfVideoUrl = getColumnIndexOrThrow(_stmt, "videoUrl")
                val _columnIndexOfSubtitleUrl = getColumnIndexOrThrow(_stmt, "subtitleUrl")
                val _columnIndexOfVideoHeadersJson = getColumnIndexOrThrow(_stmt, "videoHeadersJson")
                val _columnIndexOfSubtitleUrlsJson = getColumnIndexOrThrow(_stmt, "subtitleUrlsJson")
                val _columnIndexOfSubtitleFilePathsJson = getColumnIndexOrThrow(_stmt, "subtitleFilePathsJson")
                val _columnIndexOfSubtitleLangsJson = getColumnIndexOrThrow(_stmt, "subtitleLangsJson")
                val _columnIndexOfSubtitleDownloadPercentsJson = getColumnIndexOrThrow(_stmt, "subtitleDownloadPercentsJson")
                // An empty table yields an empty list rather than null.
                val _result = ArrayList<DownloadItem>()
                // Each step advances one row and returns false after the last one, which ends the
                // loop.
                while (_stmt.step()) {
                    val _item: DownloadItem
                    // Every text column follows one pattern: SQL NULL becomes a Kotlin null, and
                    // anything else is read with getText.
                    val _tmpContentId: String?
                    if (_stmt.isNull(_columnIndexOfContentId)) {
                        _tmpContentId = null
                    } else {
                        _tmpContentId = _stmt.getText(_columnIndexOfContentId)
                    }
                    val _tmpTitle: String?
                    if (_stmt.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    }
                    val _tmpDescription: String?
                    if (_stmt.isNull(_columnIndexOfDescription)) {
                        _tmpDescription = null
                    } else {
                        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
                    }
                    val _tmpPosterUrl: String?
                    if (_stmt.isNull(_columnIndexOfPosterUrl)) {
                        _tmpPosterUrl = null
                    } else {
                        _tmpPosterUrl = _stmt.getText(_columnIndexOfPosterUrl)
                    }
                    val _tmpTypeValue: String?
                    if (_stmt.isNull(_columnIndexOfType)) {
                        _tmpTypeValue = null
                    } else {
                        _tmpTypeValue = _stmt.getText(_columnIndexOfType)
                    }
                    // type is stored as text and converted by Converters.toTvType.
                    val _tmpType = Converters.toTvType(_tmpTypeValue)
                    val _tmpSeason: Int
                    val _tmpSeasonValue: Int
                    // Integer columns are read as Long with no null check and narrowed with toInt,
                    // which keeps only the low 32 bits.
                    _tmpSeasonValue = _stmt.getLong(_columnIndexOfSeason).toInt()
                    _tmpSeason = _tmpSeasonValue
                    val _tmpEpisode: Int
                    val _tmpEpisodeValue: Int
                    _tmpEpisodeValue = _stmt.getLong(_columnIndexOfEpisode).toInt()
                    _tmpEpisode = _tmpEpisodeValue
                    val _tmpEpisodeTitle: String?
                    if (_stmt.isNull(_columnIndexOfEpisodeTitle)) {
                        _tmpEpisodeTitle = null
                    } else {
                        _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
                    }
                    val _tmpVideoFilePath: String?
                    if (_stmt.isNull(_columnIndexOfVideoFilePath)) {
                        _tmpVideoFilePath = null
                    } else {
                        _tmpVideoFilePath = _stmt.getText(_columnIndexOfVideoFilePath)
                    }
                    val _tmpSubtitleFilePath: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleFilePath)) {
                        _tmpSubtitleFilePath = null
                    } else {
                        _tmpSubtitleFilePath = _stmt.getText(_columnIndexOfSubtitleFilePath)
                    }
                    val _tmpDownloadStateValue: String?
                    if (_stmt.isNull(_columnIndexOfDownloadState)) {
                        _tmpDownloadStateValue = null
                    } else {
                        _tmpDownloadStateValue = _stmt.getText(_columnIndexOfDownloadState)
                    }
                    val _tmpDownloadState = Converters.toDownloadState(_tmpDownloadStateValue)
                    val _tmpVideoDownloadPercent: Int
                    // Progress percentages are plain integers, read the same way as season and
                    // episode.
                    _tmpVideoDownloadPercent = _stmt.getLong(_columnIndexOfVideoDownloadPercent).toInt()
                    val _tmpSubtitleDownloadPercent: Int
                    _tmpSubtitleDownloadPercent = _stmt.getLong(_columnIndexOfSubtitleDownloadPercent).toInt()
                    val _tmpQualityLabel: String?
                    if (_stmt.isNull(_columnIndexOfQualityLabel)) {
                        _tmpQualityLabel = null
                    } else {
                        _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
                    }
                    val _tmpSubtitleLang: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleLang)) {
                        _tmpSubtitleLang = null
                    } else {
                        _tmpSubtitleLang = _stmt.getText(_columnIndexOfSubtitleLang)
                    }
                    val _tmpFileSizeBytes: Long
                    // fileSizeBytes and downloadedAtMs stay Long, so sizes and timestamps beyond
                    // the Int range keep full precision.
                    _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
                    val _tmpDownloadedAtMs: Long
                    _tmpDownloadedAtMs = _stmt.getLong(_columnIndexOfDownloadedAtMs)
                    val _tmpVideoUrl: String?
                    if (_stmt.isNull(_columnIndexOfVideoUrl)) {
                        _tmpVideoUrl = null
                    } else {
                        _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
                    }
                    val _tmpSubtitleUrl: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleUrl)) {
                        _tmpSubtitleUrl = null
                    } else {
                        _tmpSubtitleUrl = _stmt.getText(_columnIndexOfSubtitleUrl)
                    }
                    // The Json-suffixed columns are passed on as raw strings and are not parsed
                    // here.
                    val _tmpVideoHeadersJson: String?
                    if (_stmt.isNull(_columnIndexOfVideoHeadersJson)) {
                        _tmpVideoHeadersJson = null
                    } else {
                        _tmpVideoHeadersJson = _stmt.getText(_columnIndexOfVideoHeadersJson)
                    }
                    val _tmpSubtitleUrlsJson: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleUrlsJson)) {
                        _tmpSubtitleUrlsJson = null
                    } else {
                        _tmpSubtitleUrlsJson = _stmt.getText(_columnIndexOfSubtitleUrlsJson)
                    }
                    val _tmpSubtitleFilePathsJson: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleFilePathsJson)) {
                        _tmpSubtitleFilePathsJson = null
                    } else {
                        _tmpSubtitleFilePathsJson = _stmt.getText(_columnIndexOfSubtitleFilePathsJson)
                    }
                    val _tmpSubtitleLangsJson: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleLangsJson)) {
                        _tmpSubtitleLangsJson = null
                    } else {
                        _tmpSubtitleLangsJson = _stmt.getText(_columnIndexOfSubtitleLangsJson)
                    }
                    val _tmpSubtitleDownloadPercentsJson: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleDownloadPercentsJson)) {
                        _tmpSubtitleDownloadPercentsJson = null
                    } else {
                        _tmpSubtitleDownloadPercentsJson = _stmt.getText(_columnIndexOfSubtitleDownloadPercentsJson)
                    }
                    // The 24 values are passed positionally, so this argument order must match
                    // DownloadItem's constructor. Kind 2 repeats the same call, and a column
                    // change has to be made in both places.
                    _item = DownloadItem(_tmpContentId,_tmpTitle,_tmpDescription,_tmpPosterUrl,_tmpType,_tmpSeason,_tmpEpisode,_tmpEpisodeTitle,_tmpVideoFilePath,_tmpSubtitleFilePath,_tmpDownloadState,_tmpVideoDownloadPercent,_tmpSubtitleDownloadPercent,_tmpQualityLabel,_tmpSubtitleLang,_tmpFileSizeBytes,_tmpDownloadedAtMs,_tmpVideoUrl,_tmpSubtitleUrl,_tmpVideoHeadersJson,_tmpSubtitleUrlsJson,_tmpSubtitleFilePathsJson,_tmpSubtitleLangsJson,_tmpSubtitleDownloadPercentsJson)
                    // Rows are appended in query order, so the list keeps the newest-first
                    // ordering.
                    _result.add(_item)
                }
                // The list is returned from inside try, and the finally block still closes the
                // statement afterwards.
                _result
            } finally {
                _stmt.close()
            }
        }
        1 -> {
            val connection = arg as SQLiteConnection
            // The state literal must match the stored name exactly, including case, because SQLite
            // compares text with = case-sensitively by default.
            val _sql = "SELECT contentId FROM downloaded_items WHERE downloadState = 'COMPLETED'"
            val _stmt = connection.prepare(_sql)
            try {
                // Elements are nullable: a row whose contentId is NULL adds a null entry instead
                // of being skipped.
                val _result = ArrayList<String?>()
                while (_stmt.step()) {
                    val _item: String?
                    if (_stmt.isNull(0)) {
                        _item = null
                    } else {
                        _item = _stmt.getText(0)
                    }
                    _result.add(_item)
                }
                // The query has no ORDER BY, so the ids come back in whatever order SQLite returns
                // the rows.
                _result
            } finally {
                _stmt.close()
            }
        }
        2 -> {
            val connection = arg as SQLiteConnection
            // Picks the oldest queued row by ascending downloadedAtMs with LIMIT 1. For example,
            // items queued at 1000 and 2000 ms return the one at 1000. SQLite decides between
            // equal timestamps.
            val _sql = "SELECT * FROM downloaded_items WHERE downloadState = 'QUEUED' ORDER BY downloadedAtMs ASC LIMIT 1"
            val _stmt = connection.prepare(_sql)
            try {
                // The column lookups and row mapping repeat kind 0 exactly.
                val _columnIndexOfContentId = getColumnIndexOrThrow(_stmt, "contentId")
                val _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfDescription = getColumnIndexOrThrow(_stmt, "description")
                val _columnIndexOfPosterUrl = getColumnIndexOrThrow(_stmt, "posterUrl")
                val _columnIndexOfType = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfSeason = getColumnIndexOrThrow(_stmt, "season")
                val _columnIndexOfEpisode = getColumnIndexOrThrow(_stmt, "episode")
                val _columnIndexOfEpisodeTitle = getColumnIndexOrThrow(_stmt, "episodeTitle")
                val _columnIndexOfVideoFilePath = getColumnIndexOrThrow(_stmt, "videoFilePath")
                val _columnIndexOfSubtitleFilePath = getColumnIndexOrThrow(_stmt, "subtitleFilePath")
                val _columnIndexOfDownloadState = getColumnIndexOrThrow(_stmt, "downloadState")
                val _columnIndexOfVideoDownloadPercent = getColumnIndexOrThrow(_stmt, "videoDownloadPercent")
                val _columnIndexOfSubtitleDownloadPercent = getColumnIndexOrThrow(_stmt, "subtitleDownloadPercent")
                val _columnIndexOfQualityLabel = getColumnIndexOrThrow(_stmt, "qualityLabel")
                val _columnIndexOfSubtitleLang = getColumnIndexOrThrow(_stmt, "subtitleLang")
                val _columnIndexOfFileSizeBytes = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
                val _columnIndexOfDownloadedAtMs = getColumnIndexOrThrow(_stmt, "downloadedAtMs")
                val _columnIndexOfVideoUrl = getColumnIndexOrThrow(_stmt, "videoUrl")
                val _columnIndexOfSubtitleUrl = getColumnIndexOrThrow(_stmt, "subtitleUrl")
                val _columnIndexOfVideoHeadersJson = getColumnIndexOrThrow(_stmt, "videoHeadersJson")
                val _columnIndexOfSubtitleUrlsJson = getColumnIndexOrThrow(_stmt, "subtitleUrlsJson")
                val _columnIndexOfSubtitleFilePathsJson = getColumnIndexOrThrow(_stmt, "subtitleFilePathsJson")
                val _columnIndexOfSubtitleLangsJson = getColumnIndexOrThrow(_stmt, "subtitleLangsJson")
                val _columnIndexOfSubtitleDownloadPercentsJson = getColumnIndexOrThrow(_stmt, "subtitleDownloadPercentsJson")
                // Only one step is taken: a row gives a DownloadItem, and no queued row gives
                // null.
                val _result: DownloadItem?
                if (_stmt.step()) {
                    val _tmpContentId: String?
                    if (_stmt.isNull(_columnIndexOfContentId)) {
                        _tmpContentId = null
                    } else {
                        _tmpContentId = _stmt.getText(_columnIndexOfContentId)
                    }
                    val _tmpTitle: String?
                    if (_stmt.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    }
                    val _tmpDescription: String?
                    if (_stmt.isNull(_columnIndexOfDescription)) {
                        _tmpDescription = null
                    } else {
                        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
                    }
                    val _tmpPosterUrl: String?
                    if (_stmt.isNull(_columnIndexOfPosterUrl)) {
                        _tmpPosterUrl = null
                    } else {
                        _tmpPosterUrl = _stmt.getText(_columnIndexOfPosterUrl)
                    }
                    val _tmpTypeValue: String?
                    if (_stmt.isNull(_columnIndexOfType)) {
                        _tmpTypeValue = null
                    } else {
                        _tmpTypeValue = _stmt.getText(_columnIndexOfType)
                    }
                    val _tmpType = Converters.toTvType(_tmpTypeValue)
                    val _tmpSeason: Int
                    val _tmpSeasonValue: Int
                    // Uses the same Long-to-Int narrowing as kind 0, with no null check.
                    _tmpSeasonValue = _stmt.getLong(_columnIndexOfSeason).toInt()
                    _tmpSeason = _tmpSeasonValue
                    val _tmpEpisode: Int
                    val _tmpEpisodeValue: Int
                    _tmpEpisodeValue = _stmt.getLong(_columnIndexOfEpisode).toInt()
                    _tmpEpisode = _tmpEpisodeValue
                    val _tmpEpisodeTitle: String?
                    if (_stmt.isNull(_columnIndexOfEpisodeTitle)) {
                        _tmpEpisodeTitle = null
                    } else {
                        _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle)
                    }
                    val _tmpVideoFilePath: String?
                    if (_stmt.isNull(_columnIndexOfVideoFilePath)) {
                        _tmpVideoFilePath = null
                    } else {
                        _tmpVideoFilePath = _stmt.getText(_columnIndexOfVideoFilePath)
                    }
                    val _tmpSubtitleFilePath: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleFilePath)) {
                        _tmpSubtitleFilePath = null
                    } else {
                        _tmpSubtitleFilePath = _stmt.getText(_columnIndexOfSubtitleFilePath)
                    }
                    val _tmpDownloadStateValue: String?
                    if (_stmt.isNull(_columnIndexOfDownloadState)) {
                        _tmpDownloadStateValue = null
                    } else {
                        _tmpDownloadStateValue = _stmt.getText(_columnIndexOfDownloadState)
                    }
                    val _tmpDownloadState = Converters.toDownloadState(_tmpDownloadStateValue)
                    val _tmpVideoDownloadPercent: Int
                    _tmpVideoDownloadPercent = _stmt.getLong(_columnIndexOfVideoDownloadPercent).toInt()
                    val _tmpSubtitleDownloadPercent: Int
                    _tmpSubtitleDownloadPercent = _stmt.getLong(_columnIndexOfSubtitleDownloadPercent).toInt()
                    val _tmpQualityLabel: String?
                    if (_stmt.isNull(_columnIndexOfQualityLabel)) {
                        _tmpQualityLabel = null
                    } else {
                        _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
                    }
                    val _tmpSubtitleLang: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleLang)) {
                        _tmpSubtitleLang = null
                    } else {
                        _tmpSubtitleLang = _stmt.getText(_columnIndexOfSubtitleLang)
                    }
                    val _tmpFileSizeBytes: Long
                    _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
                    val _tmpDownloadedAtMs: Long
                    _tmpDownloadedAtMs = _stmt.getLong(_columnIndexOfDownloadedAtMs)
                    val _tmpVideoUrl: String?
                    if (_stmt.isNull(_columnIndexOfVideoUrl)) {
                        _tmpVideoUrl = null
                    } else {
                        _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
                    }
                    val _tmpSubtitleUrl: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleUrl)) {
                        _tmpSubtitleUrl = null
                    } else {
                        _tmpSubtitleUrl = _stmt.getText(_columnIndexOfSubtitleUrl)
                    }
                    val _tmpVideoHeadersJson: String?
                    if (_stmt.isNull(_columnIndexOfVideoHeadersJson)) {
                        _tmpVideoHeadersJson = null
                    } else {
                        _tmpVideoHeadersJson = _stmt.getText(_columnIndexOfVideoHeadersJson)
                    }
                    val _tmpSubtitleUrlsJson: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleUrlsJson)) {
                        _tmpSubtitleUrlsJson = null
                    } else {
                        _tmpSubtitleUrlsJson = _stmt.getText(_columnIndexOfSubtitleUrlsJson)
                    }
                    val _tmpSubtitleFilePathsJson: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleFilePathsJson)) {
                        _tmpSubtitleFilePathsJson = null
                    } else {
                        _tmpSubtitleFilePathsJson = _stmt.getText(_columnIndexOfSubtitleFilePathsJson)
                    }
                    val _tmpSubtitleLangsJson: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleLangsJson)) {
                        _tmpSubtitleLangsJson = null
                    } else {
                        _tmpSubtitleLangsJson = _stmt.getText(_columnIndexOfSubtitleLangsJson)
                    }
                    val _tmpSubtitleDownloadPercentsJson: String?
                    if (_stmt.isNull(_columnIndexOfSubtitleDownloadPercentsJson)) {
                        _tmpSubtitleDownloadPercentsJson = null
                    } else {
                        _tmpSubtitleDownloadPercentsJson = _stmt.getText(_columnIndexOfSubtitleDownloadPercentsJson)
                    }
                    // This is the same positional constructor call as in kind 0.
                    _result = DownloadItem(_tmpContentId,_tmpTitle,_tmpDescription,_tmpPosterUrl,_tmpType,_tmpSeason,_tmpEpisode,_tmpEpisodeTitle,_tmpVideoFilePath,_tmpSubtitleFilePath,_tmpDownloadState,_tmpVideoDownloadPercent,_tmpSubtitleDownloadPercent,_tmpQualityLabel,_tmpSubtitleLang,_tmpFileSizeBytes,_tmpDownloadedAtMs,_tmpVideoUrl,_tmpSubtitleUrl,_tmpVideoHeadersJson,_tmpSubtitleUrlsJson,_tmpSubtitleFilePathsJson,_tmpSubtitleLangsJson,_tmpSubtitleDownloadPercentsJson)
                } else {
                    // An empty queue comes back as null, so callers must handle the case where no
                    // work is waiting.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        3 -> {
            val connection = arg as SQLiteConnection
            // Counts rows in either downloading state. COUNT(*) always returns exactly one row, so
            // with no active downloads the result is 0.
            val _sql = "SELECT COUNT(*) FROM downloaded_items WHERE downloadState IN ('DOWNLOADING_VIDEO', 'DOWNLOADING_SUBTITLE')"
            val _stmt = connection.prepare(_sql)
            try {
                // The result type is a nullable Int: a NULL value or an absent row maps to null.
                val _result: Int?
                if (_stmt.step()) {
                    val _tmpCount: Int?
                    if (_stmt.isNull(0)) {
                        _tmpCount = null
                    } else {
                        // The count is read as Long and narrowed with toInt.
                        _tmpCount = _stmt.getLong(0).toInt()
                    }
                    _result = _tmpCount
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // True only for an existing regular file; directories and missing paths give false.
        4 -> (arg as File).isFile
        // Kinds 5 to 16 forward arg to static helpers on provider classes and return their results
        // unchanged; the kinds differ only in the cast target and the helper called.
        5 -> DirectMovieBoxProvider.entryLabel(arg as t8.g_2)
        6 -> FourKHDHubClient.entryLabel(arg as t8.g_2)
        // Kinds 7 and 8 take the same String and pass it to textKey and textLabel respectively.
        7 -> FourKHDHubClient.textKey(arg as String)
        8 -> FourKHDHubClient.textLabel(arg as String)
        // Kinds 9 and 10, like 13 and 14, pair a key helper with a label helper for the same
        // argument type.
        9 -> MainAPI.loadResponseKey(arg as LoadResponse)
        10 -> MainAPI.loadResponseLabel(arg as LoadResponse)
        11 -> MainAPI.episodeLabel(arg as Episode)
        12 -> MainAPI.searchResponseLabel(arg as SearchResponse)
        13 -> MainAPI.linkLabel(arg as ExtractorLink)
        14 -> MainAPI.linkKey(arg as ExtractorLink)
        15 -> MainAPI.matchLabel(arg as e_2)
        // The cast allows null, so a null arg reaches numberLabel as null.
        16 -> MainAPI.numberLabel(arg as Int?)
        // Kind 17 ignores arg and returns Unit, as do kinds 22, 23 and every kind from 26 on.
        17 -> Unit
        // Returns the Boolean from isLowPriority. Kind 19 applies the same test to give such
        // streams its highest score.
        18 -> VodPlayerActivity.isLowPriority(arg as VodStream)
        19 -> {
            // Ranks a stream by the quality hints in its height, label and URL
            val stream = arg as VodStream
            // Low-priority streams get 100, above every other score, whatever their quality.
            if (VodPlayerActivity.isLowPriority(stream)) {
                100
            } else {
                // Lowercasing with Locale.ROOT keeps the text checks independent of the device
                // language.
                val quality = stream.quality
                val label = stream.label.lowercase(Locale.ROOT)
                val url = stream.url.lowercase(Locale.ROOT)
                // Conditions are tried top to bottom and the first match wins, so 1080 gets the
                // lowest score, then 720, then 1440.
                when {
                    // A text hint can outrank the numeric quality: quality 480 with label "Server
                    // 1080" scores 10, because the 1080 test comes first.
                    quality == 1080 || label.contains("1080") || url.contains("1080") -> 10
                    quality == 720 || label.contains("720") || url.contains("720") -> 20
                    quality == 1440 || label.contains("1440") || url.contains("1440") -> 25
                    // Adaptive streams score 30 when no resolution hint matched above. They are
                    // recognised by an auto or dash label, or an .mpd or .m3u8 URL.
                    label.contains("auto") || label.contains("dash")
                            || url.contains(".mpd") || url.contains(".m3u8") -> 30
                    // Unknown quality 0 with no hints scores 40, below the 50 given to low
                    // resolutions.
                    quality == 0 -> 40
                    // Quality 1 to 480, or a 480 or 360 label, scores 50. Anything else, such as
                    // quality 2160 with no matching text, falls to 60.
                    quality in 1..480 || label.contains("480") || label.contains("360") -> 50
                    else -> 60
                }
            }
        }
        // The result is negated, so a preferred stream yields false, and false sorts before true
        // when Booleans are compared.
        20 -> !VodPlayerActivity.isPreferred(arg as VodStream)
        // Returns the label as stored, not lowercased as in kind 19.
        21 -> (arg as VodStream).label
        22 -> Unit
        23 -> Unit
        // Kinds 24 and 25 return the season and episode numbers that kinds 0 and 2 read from the
        // table as Int.
        24 -> (arg as DownloadItem).season
        25 -> (arg as DownloadItem).episode
        26 -> Unit
        27 -> Unit
        28 -> Unit
        else -> Unit
    }
}
