/*
 * Groups read-side helpers for downloads into one function object selected by kind, each taking
 * its input as the single invoke argument. Kinds 0 to 3 query downloaded_items through a
 * SQLiteConnection and map the rows to DownloadedItem values, content ids or a count, closing each
 * statement in a finally block. The remaining kinds are small lambdas: a file check, a roman
 * numeral lookup, quality parsing steps, a source filter and name mapper, item selectors, no-op
 * callbacks and a sequence iterator. Any other kind returns its argument unchanged. The state
 * strings in these queries must match the DownloadStatus names written by DownloadActionFunction
 * kind 0.
 */
package app.data.download

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.telsara.app.providers.Episode
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.FourKHDHubClient
import com.telsara.app.providers.LoadResponse
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.VodSource
import com.telsara.app.data.local.db.Converters
import java.io.File

/**
 * Holds only kind and no other state, so one instance can serve any number of calls.
 */
class DownloadQueryFunction(val kind: Int) : (Any?) -> Any? {

    /**
     * Produces the same function as the primary constructor for the given kind.
     */
    constructor(dao: DownloadedItemDaoImpl, kind: Int) : this(kind)

    /**
     * Depending on kind, returns a List, a nullable DownloadedItem or Int, a Boolean, a selector
     * value, Unit, an Iterator, or arg itself. Callers cast the result to what their kind
     * produces.
     */
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                // All downloads, newest first
                val src = "SELECT * FROM downloaded_items ORDER BY downloadedAtMs DESC"
                // The connection passed as arg must be open. The statement prepared on it is
                // closed in finally whether mapping succeeds or throws.
                val stmt = (arg as SQLiteConnection).prepare(src)
                try {
                    // All 24 indexes are resolved once, before stepping, so each row reads its
                    // columns by position. getColumnIndexOrThrow throws if the table lacks any of
                    // the named columns.
                    val _columnIndexOfContentId = getColumnIndexOrThrow(stmt, "contentId")
                    val _columnIndexOfTitle = getColumnIndexOrThrow(stmt, "title")
                    val _columnIndexOfDescription = getColumnIndexOrThrow(stmt, "description")
                    val _columnIndexOfPosterUrl = getColumnIndexOrThrow(stmt, "posterUrl")
                    val _columnIndexOfType = getColumnIndexOrThrow(stmt, "type")
                    val _columnIndexOfSeason = getColumnIndexOrThrow(stmt, "season")
                    val _columnIndexOfEpisode = getColumnIndexOrThrow(stmt, "episode")
                    val _columnIndexOfEpisodeTitle = getColumnIndexOrThrow(stmt, "episodeTitle")
                    val _columnIndexOfVideoFilePath = getColumnIndexOrThrow(stmt, "videoFilePath")
                    val _columnIndexOfSubtitleFilePath = getColumnIndexOrThrow(stmt, "subtitleFilePath")
                    val _columnIndexOfDownloadState = getColumnIndexOrThrow(stmt, "downloadState")
                    val _columnIndexOfVideoDownloadPercent = getColumnIndexOrThrow(stmt, "videoDownloadPercent")
                    val _columnIndexOfSubtitleDownloadPercent = getColumnIndexOrThrow(stmt, "subtitleDownloadPercent")
                    val _columnIndexOfQualityLabel = getColumnIndexOrThrow(stmt, "qualityLabel")
                    val _columnIndexOfSubtitleLang = getColumnIndexOrThrow(stmt, "subtitleLang")
                    val _columnIndexOfFileSizeBytes = getColumnIndexOrThrow(stmt, "fileSizeBytes")
                    val _columnIndexOfDownloadedAtMs = getColumnIndexOrThrow(stmt, "downloadedAtMs")
                    val _columnIndexOfVideoUrl = getColumnIndexOrThrow(stmt, "videoUrl")
                    val _columnIndexOfSubtitleUrl = getColumnIndexOrThrow(stmt, "subtitleUrl")
                    val _columnIndexOfVideoHeadersJson = getColumnIndexOrThrow(stmt, "videoHeadersJson")
                    val _columnIndexOfSubtitleUrlsJson = getColumnIndexOrThrow(stmt, "subtitleUrlsJson")
                    val _columnIndexOfSubtitleFilePathsJson = getColumnIndexOrThrow(stmt, "subtitleFilePathsJson")
                    val _columnIndexOfSubtitleLangsJson = getColumnIndexOrThrow(stmt, "subtitleLangsJson")
                    val _columnIndexOfSubtitleDownloadPercentsJson = getColumnIndexOrThrow(stmt, "subtitleDownloadPercentsJson")
                    // An empty table leaves this list empty; the query never returns null.
                    val _result = mutableListOf<DownloadedItem>()
                    // step returns false once the rows run out, which ends the loop. Each pass
                    // builds one item from the current row.
                    while (stmt.step()) {
                        val _item: DownloadedItem
                        // Every text column follows the same pattern: SQL NULL becomes Kotlin
                        // null, otherwise the text is read.
                        val _tmpContentId: String?
                        if (stmt.isNull(_columnIndexOfContentId)) {
                            _tmpContentId = null
                        } else {
                            _tmpContentId = stmt.getText(_columnIndexOfContentId)
                        }
                        val _tmpTitle: String?
                        if (stmt.isNull(_columnIndexOfTitle)) {
                            _tmpTitle = null
                        } else {
                            _tmpTitle = stmt.getText(_columnIndexOfTitle)
                        }
                        val _tmpDescription: String?
                        if (stmt.isNull(_columnIndexOfDescription)) {
                            _tmpDescription = null
                        } else {
                            _tmpDescription = stmt.getText(_columnIndexOfDescription)
                        }
                        val _tmpPosterUrl: String?
                        if (stmt.isNull(_columnIndexOfPosterUrl)) {
                            _tmpPosterUrl = null
                        } else {
                            _tmpPosterUrl = stmt.getText(_columnIndexOfPosterUrl)
                        }
                        val _tmpType: TvType
                        val _tmp: String?
                        if (stmt.isNull(_columnIndexOfType)) {
                            _tmp = null
                        } else {
                            _tmp = stmt.getText(_columnIndexOfType)
                        }
                        // The type and download state are stored as text and turned back into
                        // enums by Converters.
                        _tmpType = Converters.toTvType(_tmp)
                        val _tmpSeason: Int
                        val _tmp_1: Long
                        // Integer columns come back as Long and are narrowed with toInt, which
                        // keeps only the low 32 bits, so the Int fields rely on values within Int
                        // range.
                        _tmp_1 = stmt.getLong(_columnIndexOfSeason)
                        _tmpSeason = _tmp_1.toInt()
                        val _tmpEpisode: Int
                        val _tmp_2: Long
                        _tmp_2 = stmt.getLong(_columnIndexOfEpisode)
                        _tmpEpisode = _tmp_2.toInt()
                        val _tmpEpisodeTitle: String?
                        if (stmt.isNull(_columnIndexOfEpisodeTitle)) {
                            _tmpEpisodeTitle = null
                        } else {
                            _tmpEpisodeTitle = stmt.getText(_columnIndexOfEpisodeTitle)
                        }
                        val _tmpVideoFilePath: String?
                        if (stmt.isNull(_columnIndexOfVideoFilePath)) {
                            _tmpVideoFilePath = null
                        } else {
                            _tmpVideoFilePath = stmt.getText(_columnIndexOfVideoFilePath)
                        }
                        val _tmpSubtitleFilePath: String?
                        if (stmt.isNull(_columnIndexOfSubtitleFilePath)) {
                            _tmpSubtitleFilePath = null
                        } else {
                            _tmpSubtitleFilePath = stmt.getText(_columnIndexOfSubtitleFilePath)
                        }
                        val _tmpDownloadState: DownloadStatus
                        val _tmp_3: String?
                        if (stmt.isNull(_columnIndexOfDownloadState)) {
                            _tmp_3 = null
                        } else {
                            _tmp_3 = stmt.getText(_columnIndexOfDownloadState)
                        }
                        // downloadState holds the text written by DownloadActionFunction kind 0
                        // from the enum's name.
                        _tmpDownloadState = Converters.toDownloadStatus(_tmp_3)
                        val _tmpVideoDownloadPercent: Int
                        val _tmp_4: Long
                        _tmp_4 = stmt.getLong(_columnIndexOfVideoDownloadPercent)
                        _tmpVideoDownloadPercent = _tmp_4.toInt()
                        val _tmpSubtitleDownloadPercent: Int
                        val _tmp_5: Long
                        _tmp_5 = stmt.getLong(_columnIndexOfSubtitleDownloadPercent)
                        _tmpSubtitleDownloadPercent = _tmp_5.toInt()
                        val _tmpQualityLabel: String?
                        if (stmt.isNull(_columnIndexOfQualityLabel)) {
                            _tmpQualityLabel = null
                        } else {
                            _tmpQualityLabel = stmt.getText(_columnIndexOfQualityLabel)
                        }
                        val _tmpSubtitleLang: String?
                        if (stmt.isNull(_columnIndexOfSubtitleLang)) {
                            _tmpSubtitleLang = null
                        } else {
                            _tmpSubtitleLang = stmt.getText(_columnIndexOfSubtitleLang)
                        }
                        val _tmpFileSizeBytes: Long
                        // fileSizeBytes and downloadedAtMs stay Long, so large file sizes and
                        // millisecond timestamps are not narrowed.
                        _tmpFileSizeBytes = stmt.getLong(_columnIndexOfFileSizeBytes)
                        val _tmpDownloadedAtMs: Long
                        _tmpDownloadedAtMs = stmt.getLong(_columnIndexOfDownloadedAtMs)
                        val _tmpVideoUrl: String?
                        if (stmt.isNull(_columnIndexOfVideoUrl)) {
                            _tmpVideoUrl = null
                        } else {
                            _tmpVideoUrl = stmt.getText(_columnIndexOfVideoUrl)
                        }
                        val _tmpSubtitleUrl: String?
                        if (stmt.isNull(_columnIndexOfSubtitleUrl)) {
                            _tmpSubtitleUrl = null
                        } else {
                            _tmpSubtitleUrl = stmt.getText(_columnIndexOfSubtitleUrl)
                        }
                        // The four Json columns are copied as raw strings; nothing here parses
                        // them.
                        val _tmpVideoHeadersJson: String?
                        if (stmt.isNull(_columnIndexOfVideoHeadersJson)) {
                            _tmpVideoHeadersJson = null
                        } else {
                            _tmpVideoHeadersJson = stmt.getText(_columnIndexOfVideoHeadersJson)
                        }
                        val _tmpSubtitleUrlsJson: String?
                        if (stmt.isNull(_columnIndexOfSubtitleUrlsJson)) {
                            _tmpSubtitleUrlsJson = null
                        } else {
                            _tmpSubtitleUrlsJson = stmt.getText(_columnIndexOfSubtitleUrlsJson)
                        }
                        val _tmpSubtitleFilePathsJson: String?
                        if (stmt.isNull(_columnIndexOfSubtitleFilePathsJson)) {
                            _tmpSubtitleFilePathsJson = null
                        } else {
                            _tmpSubtitleFilePathsJson = stmt.getText(_columnIndexOfSubtitleFilePathsJson)
                        }
                        val _tmpSubtitleLangsJson: String?
                        if (stmt.isNull(_columnIndexOfSubtitleLangsJson)) {
                            _tmpSubtitleLangsJson = null
                        } else {
                            _tmpSubtitleLangsJson = stmt.getText(_columnIndexOfSubtitleLangsJson)
                        }
                        val _tmpSubtitleDownloadPercentsJson: String?
                        if (stmt.isNull(_columnIndexOfSubtitleDownloadPercentsJson)) {
                            _tmpSubtitleDownloadPercentsJson = null
                        } else {
                            _tmpSubtitleDownloadPercentsJson = stmt.getText(_columnIndexOfSubtitleDownloadPercentsJson)
                        }
                        // contentId and title are asserted non-null, so a NULL in either aborts
                        // the whole query with NullPointerException. The finally block still
                        // closes the statement.
                        _item = DownloadedItem(
                            contentId = _tmpContentId!!,
                            title = _tmpTitle!!,
                            description = _tmpDescription,
                            posterUrl = _tmpPosterUrl,
                            type = _tmpType,
                            season = _tmpSeason,
                            episode = _tmpEpisode,
                            episodeTitle = _tmpEpisodeTitle,
                            videoFilePath = _tmpVideoFilePath,
                            subtitleFilePath = _tmpSubtitleFilePath,
                            downloadState = _tmpDownloadState,
                            videoDownloadPercent = _tmpVideoDownloadPercent,
                            subtitleDownloadPercent = _tmpSubtitleDownloadPercent,
                            qualityLabel = _tmpQualityLabel,
                            subtitleLang = _tmpSubtitleLang,
                            fileSizeBytes = _tmpFileSizeBytes,
                            downloadedAtMs = _tmpDownloadedAtMs,
                            videoUrl = _tmpVideoUrl,
                            subtitleUrl = _tmpSubtitleUrl,
                            videoHeadersJson = _tmpVideoHeadersJson,
                            subtitleUrlsJson = _tmpSubtitleUrlsJson,
                            subtitleFilePathsJson = _tmpSubtitleFilePathsJson,
                            subtitleLangsJson = _tmpSubtitleLangsJson,
                            subtitleDownloadPercentsJson = _tmpSubtitleDownloadPercentsJson
                        )
                        // Items are appended in cursor order, which keeps the newest-first sort.
                        _result.add(_item)
                    }
                    _result
                } finally {
                    stmt.close()
                }
            }
            1 -> {
                // Content ids of completed downloads
                val src = "SELECT contentId FROM downloaded_items WHERE downloadState = 'COMPLETED'"
                val stmt = (arg as SQLiteConnection).prepare(src)
                try {
                    // The element type is nullable, so a row with a NULL contentId adds a null
                    // entry instead of being skipped.
                    val _result = mutableListOf<String?>()
                    while (stmt.step()) {
                        val _item: String?
                        if (stmt.isNull(0)) {
                            _item = null
                        } else {
                            _item = stmt.getText(0)
                        }
                        _result.add(_item)
                    }
                    _result
                } finally {
                    stmt.close()
                }
            }
            2 -> {
                // Oldest queued download, or null when none is queued
                val src = "SELECT * FROM downloaded_items WHERE downloadState = 'QUEUED' ORDER BY downloadedAtMs ASC LIMIT 1"
                val stmt = (arg as SQLiteConnection).prepare(src)
                try {
                    // The column lookup and row mapping repeat kind 0, but for at most one row.
                    val _columnIndexOfContentId = getColumnIndexOrThrow(stmt, "contentId")
                    val _columnIndexOfTitle = getColumnIndexOrThrow(stmt, "title")
                    val _columnIndexOfDescription = getColumnIndexOrThrow(stmt, "description")
                    val _columnIndexOfPosterUrl = getColumnIndexOrThrow(stmt, "posterUrl")
                    val _columnIndexOfType = getColumnIndexOrThrow(stmt, "type")
                    val _columnIndexOfSeason = getColumnIndexOrThrow(stmt, "season")
                    val _columnIndexOfEpisode = getColumnIndexOrThrow(stmt, "episode")
                    val _columnIndexOfEpisodeTitle = getColumnIndexOrThrow(stmt, "episodeTitle")
                    val _columnIndexOfVideoFilePath = getColumnIndexOrThrow(stmt, "videoFilePath")
                    val _columnIndexOfSubtitleFilePath = getColumnIndexOrThrow(stmt, "subtitleFilePath")
                    val _columnIndexOfDownloadState = getColumnIndexOrThrow(stmt, "downloadState")
                    val _columnIndexOfVideoDownloadPercent = getColumnIndexOrThrow(stmt, "videoDownloadPercent")
                    val _columnIndexOfSubtitleDownloadPercent = getColumnIndexOrThrow(stmt, "subtitleDownloadPercent")
                    val _columnIndexOfQualityLabel = getColumnIndexOrThrow(stmt, "qualityLabel")
                    val _columnIndexOfSubtitleLang = getColumnIndexOrThrow(stmt, "subtitleLang")
                    val _columnIndexOfFileSizeBytes = getColumnIndexOrThrow(stmt, "fileSizeBytes")
                    val _columnIndexOfDownloadedAtMs = getColumnIndexOrThrow(stmt, "downloadedAtMs")
                    val _columnIndexOfVideoUrl = getColumnIndexOrThrow(stmt, "videoUrl")
                    val _columnIndexOfSubtitleUrl = getColumnIndexOrThrow(stmt, "subtitleUrl")
                    val _columnIndexOfVideoHeadersJson = getColumnIndexOrThrow(stmt, "videoHeadersJson")
                    val _columnIndexOfSubtitleUrlsJson = getColumnIndexOrThrow(stmt, "subtitleUrlsJson")
                    val _columnIndexOfSubtitleFilePathsJson = getColumnIndexOrThrow(stmt, "subtitleFilePathsJson")
                    val _columnIndexOfSubtitleLangsJson = getColumnIndexOrThrow(stmt, "subtitleLangsJson")
                    val _columnIndexOfSubtitleDownloadPercentsJson = getColumnIndexOrThrow(stmt, "subtitleDownloadPercentsJson")
                    val _result: DownloadedItem?
                    if (stmt.step()) {
                        val _tmpContentId: String?
                        if (stmt.isNull(_columnIndexOfContentId)) {
                            _tmpContentId = null
                        } else {
                            _tmpContentId = stmt.getText(_columnIndexOfContentId)
                        }
                        val _tmpTitle: String?
                        if (stmt.isNull(_columnIndexOfTitle)) {
                            _tmpTitle = null
                        } else {
                            _tmpTitle = stmt.getText(_columnIndexOfTitle)
                        }
                        val _tmpDescription: String?
                        if (stmt.isNull(_columnIndexOfDescription)) {
                            _tmpDescription = null
                        } else {
                            _tmpDescription = stmt.getText(_columnIndexOfDescription)
                        }
                        val _tmpPosterUrl: String?
                        if (stmt.isNull(_columnIndexOfPosterUrl)) {
                            _tmpPosterUrl = null
                        } else {
                            _tmpPosterUrl = stmt.getText(_columnIndexOfPosterUrl)
                        }
                        val _tmpType: TvType
                        val _tmp: String?
                        if (stmt.isNull(_columnIndexOfType)) {
                            _tmp = null
                        } else {
                            _tmp = stmt.getText(_columnIndexOfType)
                        }
                        _tmpType = Converters.toTvType(_tmp)
                        val _tmpSeason: Int
                        val _tmp_1: Long
                        _tmp_1 = stmt.getLong(_columnIndexOfSeason)
                        _tmpSeason = _tmp_1.toInt()
                        val _tmpEpisode: Int
                        val _tmp_2: Long
                        _tmp_2 = stmt.getLong(_columnIndexOfEpisode)
                        _tmpEpisode = _tmp_2.toInt()
                        val _tmpEpisodeTitle: String?
                        if (stmt.isNull(_columnIndexOfEpisodeTitle)) {
                            _tmpEpisodeTitle = null
                        } else {
                            _tmpEpisodeTitle = stmt.getText(_columnIndexOfEpisodeTitle)
                        }
                        val _tmpVideoFilePath: String?
                        if (stmt.isNull(_columnIndexOfVideoFilePath)) {
                            _tmpVideoFilePath = null
                        } else {
                            _tmpVideoFilePath = stmt.getText(_columnIndexOfVideoFilePath)
                        }
                        val _tmpSubtitleFilePath: String?
                        if (stmt.isNull(_columnIndexOfSubtitleFilePath)) {
                            _tmpSubtitleFilePath = null
                        } else {
                            _tmpSubtitleFilePath = stmt.getText(_columnIndexOfSubtitleFilePath)
                        }
                        val _tmpDownloadState: DownloadStatus
                        val _tmp_3: String?
                        if (stmt.isNull(_columnIndexOfDownloadState)) {
                            _tmp_3 = null
                        } else {
                            _tmp_3 = stmt.getText(_columnIndexOfDownloadState)
                        }
                        // The state is decoded as in kind 0; the WHERE clause means it was stored
                        // as the QUEUED text.
                        _tmpDownloadState = Converters.toDownloadStatus(_tmp_3)
                        val _tmpVideoDownloadPercent: Int
                        val _tmp_4: Long
                        _tmp_4 = stmt.getLong(_columnIndexOfVideoDownloadPercent)
                        _tmpVideoDownloadPercent = _tmp_4.toInt()
                        val _tmpSubtitleDownloadPercent: Int
                        val _tmp_5: Long
                        _tmp_5 = stmt.getLong(_columnIndexOfSubtitleDownloadPercent)
                        _tmpSubtitleDownloadPercent = _tmp_5.toInt()
                        val _tmpQualityLabel: String?
                        if (stmt.isNull(_columnIndexOfQualityLabel)) {
                            _tmpQualityLabel = null
                        } else {
                            _tmpQualityLabel = stmt.getText(_columnIndexOfQualityLabel)
                        }
                        val _tmpSubtitleLang: String?
                        if (stmt.isNull(_columnIndexOfSubtitleLang)) {
                            _tmpSubtitleLang = null
                        } else {
                            _tmpSubtitleLang = stmt.getText(_columnIndexOfSubtitleLang)
                        }
                        val _tmpFileSizeBytes: Long
                        _tmpFileSizeBytes = stmt.getLong(_columnIndexOfFileSizeBytes)
                        val _tmpDownloadedAtMs: Long
                        _tmpDownloadedAtMs = stmt.getLong(_columnIndexOfDownloadedAtMs)
                        val _tmpVideoUrl: String?
                        if (stmt.isNull(_columnIndexOfVideoUrl)) {
                            _tmpVideoUrl = null
                        } else {
                            _tmpVideoUrl = stmt.getText(_columnIndexOfVideoUrl)
                        }
                        val _tmpSubtitleUrl: String?
                        if (stmt.isNull(_columnIndexOfSubtitleUrl)) {
                            _tmpSubtitleUrl = null
                        } else {
                            _tmpSubtitleUrl = stmt.getText(_columnIndexOfSubtitleUrl)
                        }
                        val _tmpVideoHeadersJson: String?
                        if (stmt.isNull(_columnIndexOfVideoHeadersJson)) {
                            _tmpVideoHeadersJson = null
                        } else {
                            _tmpVideoHeadersJson = stmt.getText(_columnIndexOfVideoHeadersJson)
                        }
                        val _tmpSubtitleUrlsJson: String?
                        if (stmt.isNull(_columnIndexOfSubtitleUrlsJson)) {
                            _tmpSubtitleUrlsJson = null
                        } else {
                            _tmpSubtitleUrlsJson = stmt.getText(_columnIndexOfSubtitleUrlsJson)
                        }
                        val _tmpSubtitleFilePathsJson: String?
                        if (stmt.isNull(_columnIndexOfSubtitleFilePathsJson)) {
                            _tmpSubtitleFilePathsJson = null
                        } else {
                            _tmpSubtitleFilePathsJson = stmt.getText(_columnIndexOfSubtitleFilePathsJson)
                        }
                        val _tmpSubtitleLangsJson: String?
                        if (stmt.isNull(_columnIndexOfSubtitleLangsJson)) {
                            _tmpSubtitleLangsJson = null
                        } else {
                            _tmpSubtitleLangsJson = stmt.getText(_columnIndexOfSubtitleLangsJson)
                        }
                        val _tmpSubtitleDownloadPercentsJson: String?
                        if (stmt.isNull(_columnIndexOfSubtitleDownloadPercentsJson)) {
                            _tmpSubtitleDownloadPercentsJson = null
                        } else {
                            _tmpSubtitleDownloadPercentsJson = stmt.getText(_columnIndexOfSubtitleDownloadPercentsJson)
                        }
                        // Uses the same non-null assertions as kind 0, so a queued row with a NULL
                        // contentId or title throws instead of being returned.
                        _result = DownloadedItem(
                            contentId = _tmpContentId!!,
                            title = _tmpTitle!!,
                            description = _tmpDescription,
                            posterUrl = _tmpPosterUrl,
                            type = _tmpType,
                            season = _tmpSeason,
                            episode = _tmpEpisode,
                            episodeTitle = _tmpEpisodeTitle,
                            videoFilePath = _tmpVideoFilePath,
                            subtitleFilePath = _tmpSubtitleFilePath,
                            downloadState = _tmpDownloadState,
                            videoDownloadPercent = _tmpVideoDownloadPercent,
                            subtitleDownloadPercent = _tmpSubtitleDownloadPercent,
                            qualityLabel = _tmpQualityLabel,
                            subtitleLang = _tmpSubtitleLang,
                            fileSizeBytes = _tmpFileSizeBytes,
                            downloadedAtMs = _tmpDownloadedAtMs,
                            videoUrl = _tmpVideoUrl,
                            subtitleUrl = _tmpSubtitleUrl,
                            videoHeadersJson = _tmpVideoHeadersJson,
                            subtitleUrlsJson = _tmpSubtitleUrlsJson,
                            subtitleFilePathsJson = _tmpSubtitleFilePathsJson,
                            subtitleLangsJson = _tmpSubtitleLangsJson,
                            subtitleDownloadPercentsJson = _tmpSubtitleDownloadPercentsJson
                        )
                    } else {
                        _result = null
                    }
                    // Returns the single item or null, and the statement is closed before the
                    // caller receives either.
                    _result
                } finally {
                    stmt.close()
                }
            }
            3 -> {
                // Number of active downloads, or null when the count is missing
                val src = "SELECT COUNT(*) FROM downloaded_items WHERE downloadState IN ('DOWNLOADING_VIDEO', 'DOWNLOADING_SUBTITLE')"
                val stmt = (arg as SQLiteConnection).prepare(src)
                try {
                    val _result: Int?
                    if (stmt.step()) {
                        val _tmp: Long?
                        if (stmt.isNull(0)) {
                            _tmp = null
                        } else {
                            _tmp = stmt.getLong(0)
                        }
                        // The Long count is narrowed to Int; the result is null only if the column
                        // reads as NULL.
                        _result = _tmp?.toInt()
                    } else {
                        _result = null
                    }
                    _result
                } finally {
                    stmt.close()
                }
            }

            // True only for an existing regular file; a directory or a missing path gives false.
            4 -> (arg as File).isFile

            // Passes the string unchanged to FourKHDHubClient.romanNumeralToDigit and returns
            // whatever that returns.
            5 -> FourKHDHubClient.romanNumeralToDigit(arg as String)

            // Kinds 6 through 11 are MainAPI's default `init = {}` blocks (newTvSeriesLoadResponse,
            // newMovieLoadResponse, newEpisode, newMovieSearchResponse, the two newExtractorLink
            // overloads): they only cast arg and return Unit.
            6 -> { arg as LoadResponse; Unit }

            7 -> { arg as LoadResponse; Unit }

            8 -> { arg as Episode; Unit }

            9 -> { arg as SearchResponse; Unit }

            10 -> { arg as ExtractorLink; Unit }

            11 -> { arg as ExtractorLink; Unit }

            // Kinds 12 and 13 are getQualityFromName's steps: a number match read as an Int, kept
            // only within 1..8000.
            12 -> (arg as MatchResult).value.toIntOrNull()

            // Example: 1080 passes, while 0 and 9000 do not; both bounds are inclusive.
            13 -> (arg as Int) in 1..8000

            // Kinds 14, 17, 18 and 21 to 27 ignore arg and return Unit, so they act as no-op
            // callbacks for any input.
            14 -> Unit

            // Filter predicate that keeps a source unless its name contains Original in any letter
            // case. Original Audio and ORIGINAL are dropped, while Hindi is kept.
            15 -> !(arg as VodSource).name.contains("Original", ignoreCase = true)

            // Maps a source to its name string.
            16 -> (arg as VodSource).name

            17 -> Unit

            18 -> Unit

            // Kinds 19 and 20 return an item's season and episode Ints, which were narrowed from
            // Long when the row was read.
            19 -> (arg as DownloadedItem).season

            20 -> (arg as DownloadedItem).episode

            21 -> Unit

            22 -> Unit

            23 -> Unit

            24 -> Unit

            25 -> Unit

            26 -> Unit

            27 -> Unit

            // Each call asks the sequence for a new iterator, and nothing is consumed until the
            // caller steps it.
            28 -> (arg as Sequence<*>).iterator()

            else -> arg
        }
    }
}
