/*
 * Dispatches one single-argument callback on an integer kind. Kinds 0 to 3 run on a Room
 * SQLiteConnection passed as the argument: kind 0 deletes one downloaded item, and kinds 1 to 3
 * read every row of downloaded_items, favorites or watch_history into model lists, newest first.
 * Kinds 4 to 9 are UI callbacks: search results pass through ParentalControl.requirePin before a
 * DownloadRow action runs, bottom sheets forward a pick and close, and a TextView shows a number.
 * Any other kind formats one element of an AbstractCollection as text. Target and argument are
 * both cast per kind, so each kind needs its matching pair of types.
 */
package app.data.download

import android.widget.TextView
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import app.channels.ParentalControl
import com.telsara.app.providers.Episode
import com.telsara.app.providers.SearchResponse
import com.telsara.app.data.local.db.Converters
import com.telsara.app.ui.DownloadRow
import com.telsara.app.ui.SearchFragment
import com.telsara.app.ui.ShortsEpisodesBottomSheet
import com.telsara.app.ui.downloads.EpisodePickerBottomSheet
import com.telsara.app.ui.movies.MoviesFragment
import com.telsara.app.ui.movies.VodCategoryFragment

/**
 * Single-argument callback whose behaviour is selected by [kind]; [target] is the captured object.
 */
class DatabaseAction(
    val kind: Int,
    val target: Any?
) : (Any?) -> Any? {

    /**
     * Shorthand for the delete action: it yields kind 0 with item as the target, so invoking it
     * with a connection deletes that item's row.
     */
    constructor(
        dao: DownloadedItemDaoImpl,
        item: DownloadedItem?
    ) : this(0, item)

    /**
     * Casts target and input to the types the kind expects, and a mismatched pair throws
     * ClassCastException before any work is done. Kinds 1 to 3 return an ArrayList. Kind 10 and
     * above fall to the collection branch and return a String. The rest return Unit.
     */
    override fun invoke(input: Any?): Any {
        when (kind) {
            0 -> {
                val item = target as DownloadedItem?
                val connection = input as SQLiteConnection
                // A null target makes kind 0 a no-op that still returns Unit.
                if (item != null) {
                    // Rows match on contentId only, so every row with that id is removed.
                    val statement = connection.prepare("DELETE FROM `downloaded_items` WHERE `contentId` = ?")
                    statement.use {
                        // If contentId were null, binding NULL gives `contentId = NULL`, which is
                        // never true in SQL, so no row would be deleted.
                        if (item.contentId == null) statement.bindNull(1) else statement.bindText(1, item.contentId!!)
                        // A DELETE yields no result rows, so one step runs it to completion; use
                        // closes the statement even if step throws.
                        statement.step()
                    }
                    // changes() reports how many rows the last INSERT, UPDATE or DELETE on this
                    // connection touched, which here is the DELETE just run.
                    val changesStatement = connection.prepare("SELECT changes()")
                    changesStatement.use {
                        changesStatement.step()
                        changesStatement.getLong(0)
                    }
                }
                return Unit
            }
            1 -> {
                val dao = target as DownloadedItemDaoImpl
                val connection = input as SQLiteConnection
                
                // Sorting by downloadedAtMs DESC puts the latest download first: rows stamped 2000
                // and 1000 come back as 2000, then 1000.
                val statement = connection.prepare("SELECT * FROM downloaded_items ORDER BY downloadedAtMs DESC")
                try {
                    // Each column index is resolved by name once, before the loop, so SELECT *
                    // works whatever the physical column order is. A missing column throws here,
                    // and the finally block still closes the statement.
                    val contentIdIdx = getColumnIndexOrThrow(statement, "contentId")
                    val titleIdx = getColumnIndexOrThrow(statement, "title")
                    val descriptionIdx = getColumnIndexOrThrow(statement, "description")
                    val posterUrlIdx = getColumnIndexOrThrow(statement, "posterUrl")
                    val typeIdx = getColumnIndexOrThrow(statement, "type")
                    val seasonIdx = getColumnIndexOrThrow(statement, "season")
                    val episodeIdx = getColumnIndexOrThrow(statement, "episode")
                    val episodeTitleIdx = getColumnIndexOrThrow(statement, "episodeTitle")
                    val videoFilePathIdx = getColumnIndexOrThrow(statement, "videoFilePath")
                    val subtitleFilePathIdx = getColumnIndexOrThrow(statement, "subtitleFilePath")
                    val downloadStateIdx = getColumnIndexOrThrow(statement, "downloadState")
                    val videoDownloadPercentIdx = getColumnIndexOrThrow(statement, "videoDownloadPercent")
                    val subtitleDownloadPercentIdx = getColumnIndexOrThrow(statement, "subtitleDownloadPercent")
                    val qualityLabelIdx = getColumnIndexOrThrow(statement, "qualityLabel")
                    val subtitleLangIdx = getColumnIndexOrThrow(statement, "subtitleLang")
                    val fileSizeBytesIdx = getColumnIndexOrThrow(statement, "fileSizeBytes")
                    val downloadedAtMsIdx = getColumnIndexOrThrow(statement, "downloadedAtMs")
                    val videoUrlIdx = getColumnIndexOrThrow(statement, "videoUrl")
                    val subtitleUrlIdx = getColumnIndexOrThrow(statement, "subtitleUrl")
                    val videoHeadersJsonIdx = getColumnIndexOrThrow(statement, "videoHeadersJson")
                    val subtitleUrlsJsonIdx = getColumnIndexOrThrow(statement, "subtitleUrlsJson")
                    val subtitleFilePathsJsonIdx = getColumnIndexOrThrow(statement, "subtitleFilePathsJson")
                    val subtitleLangsJsonIdx = getColumnIndexOrThrow(statement, "subtitleLangsJson")
                    val subtitleDownloadPercentsJsonIdx = getColumnIndexOrThrow(statement, "subtitleDownloadPercentsJson")

                    val list = ArrayList<DownloadedItem>()
                    // step returns true while a row is available and false after the last one, so
                    // an empty table yields an empty list.
                    while (statement.step()) {
                        // Each nullable text column is checked with isNull first and read as
                        // Kotlin null when the value is SQL NULL.
                        val cContentId = if (statement.isNull(contentIdIdx)) null else statement.getText(contentIdIdx)
                        val cTitle = if (statement.isNull(titleIdx)) null else statement.getText(titleIdx)
                        val cDescription = if (statement.isNull(descriptionIdx)) null else statement.getText(descriptionIdx)
                        val cPosterUrl = if (statement.isNull(posterUrlIdx)) null else statement.getText(posterUrlIdx)
                        // The type text, possibly null, goes through Converters to become the
                        // model's type.
                        val cType = Converters.toTvType(if (statement.isNull(typeIdx)) null else statement.getText(typeIdx))
                        // Integer columns are read with getLong and then narrowed. SQLite returns
                        // 0 for a NULL integer column. toInt keeps only the low 32 bits, so a
                        // stored 4294967297 would read as 1.
                        val cSeason = statement.getLong(seasonIdx).toInt()
                        val cEpisode = statement.getLong(episodeIdx).toInt()
                        val cEpisodeTitle = if (statement.isNull(episodeTitleIdx)) null else statement.getText(episodeTitleIdx)
                        val cVideoFilePath = if (statement.isNull(videoFilePathIdx)) null else statement.getText(videoFilePathIdx)
                        val cSubtitleFilePath = if (statement.isNull(subtitleFilePathIdx)) null else statement.getText(subtitleFilePathIdx)
                        // The download state is stored as text and converted back by Converters.
                        val cDownloadState = Converters.toDownloadStatus(if (statement.isNull(downloadStateIdx)) null else statement.getText(downloadStateIdx))
                        val cVideoDownloadPercent = statement.getLong(videoDownloadPercentIdx).toInt()
                        val cSubtitleDownloadPercent = statement.getLong(subtitleDownloadPercentIdx).toInt()
                        val cQualityLabel = if (statement.isNull(qualityLabelIdx)) null else statement.getText(qualityLabelIdx)
                        val cSubtitleLang = if (statement.isNull(subtitleLangIdx)) null else statement.getText(subtitleLangIdx)
                        // Size and timestamp stay Long, so no narrowing applies to them.
                        val cFileSizeBytes = statement.getLong(fileSizeBytesIdx)
                        val cDownloadedAtMs = statement.getLong(downloadedAtMsIdx)
                        val cVideoUrl = if (statement.isNull(videoUrlIdx)) null else statement.getText(videoUrlIdx)
                        val cSubtitleUrl = if (statement.isNull(subtitleUrlIdx)) null else statement.getText(subtitleUrlIdx)
                        val cVideoHeadersJson = if (statement.isNull(videoHeadersJsonIdx)) null else statement.getText(videoHeadersJsonIdx)
                        val cSubtitleUrlsJson = if (statement.isNull(subtitleUrlsJsonIdx)) null else statement.getText(subtitleUrlsJsonIdx)
                        val cSubtitleFilePathsJson = if (statement.isNull(subtitleFilePathsJsonIdx)) null else statement.getText(subtitleFilePathsJsonIdx)
                        val cSubtitleLangsJson = if (statement.isNull(subtitleLangsJsonIdx)) null else statement.getText(subtitleLangsJsonIdx)
                        val cSubtitleDownloadPercentsJson = if (statement.isNull(subtitleDownloadPercentsJsonIdx)) null else statement.getText(subtitleDownloadPercentsJsonIdx)
                        
                        // contentId and title are asserted non-null. A row with NULL in either
                        // throws NullPointerException and ends the read with no list returned,
                        // while the finally block still closes the statement.
                        list.add(DownloadedItem(
                            contentId = cContentId!!,
                            title = cTitle!!,
                            description = cDescription,
                            posterUrl = cPosterUrl,
                            type = cType,
                            season = cSeason,
                            episode = cEpisode,
                            episodeTitle = cEpisodeTitle,
                            videoFilePath = cVideoFilePath,
                            subtitleFilePath = cSubtitleFilePath,
                            downloadState = cDownloadState,
                            videoDownloadPercent = cVideoDownloadPercent,
                            subtitleDownloadPercent = cSubtitleDownloadPercent,
                            qualityLabel = cQualityLabel,
                            subtitleLang = cSubtitleLang,
                            fileSizeBytes = cFileSizeBytes,
                            downloadedAtMs = cDownloadedAtMs,
                            videoUrl = cVideoUrl,
                            subtitleUrl = cSubtitleUrl,
                            videoHeadersJson = cVideoHeadersJson,
                            subtitleUrlsJson = cSubtitleUrlsJson,
                            subtitleFilePathsJson = cSubtitleFilePathsJson,
                            subtitleLangsJson = cSubtitleLangsJson,
                            subtitleDownloadPercentsJson = cSubtitleDownloadPercentsJson
                        ))
                    }
                    // Returning inside try still runs finally, so the statement is closed before
                    // the caller gets the list.
                    return list
                } finally {
                    statement.close()
                }
            }
            2 -> {
                val holder = target as ActivationCallback
                val connection = input as SQLiteConnection
                
                // Favorites come back newest first by addedTimestamp, and each row is mapped the
                // same way as in kind 1.
                val statement = connection.prepare("SELECT * FROM favorites ORDER BY addedTimestamp DESC")
                try {
                    val contentIdIdx = getColumnIndexOrThrow(statement, "contentId")
                    val titleIdx = getColumnIndexOrThrow(statement, "title")
                    val posterUrlIdx = getColumnIndexOrThrow(statement, "posterUrl")
                    val typeIdx = getColumnIndexOrThrow(statement, "type")
                    val addedTimestampIdx = getColumnIndexOrThrow(statement, "addedTimestamp")
                    val providerNameIdx = getColumnIndexOrThrow(statement, "providerName")

                    val list = ArrayList<Favorite>()
                    while (statement.step()) {
                        val cContentId = if (statement.isNull(contentIdIdx)) null else statement.getText(contentIdIdx)
                        val cTitle = if (statement.isNull(titleIdx)) null else statement.getText(titleIdx)
                        val cPosterUrl = if (statement.isNull(posterUrlIdx)) null else statement.getText(posterUrlIdx)
                        val cType = Converters.toTvType(if (statement.isNull(typeIdx)) null else statement.getText(typeIdx))
                        val cAddedTimestamp = statement.getLong(addedTimestampIdx)
                        val cProviderName = if (statement.isNull(providerNameIdx)) null else statement.getText(providerNameIdx)
                        
                        // providerName is asserted non-null along with contentId and title, so a
                        // favourite with a NULL providerName aborts the whole read.
                        list.add(Favorite(
                            contentId = cContentId!!,
                            title = cTitle!!,
                            posterUrl = cPosterUrl,
                            type = cType,
                            addedTimestamp = cAddedTimestamp,
                            providerName = cProviderName!!
                        ))
                    }
                    return list
                } finally {
                    statement.close()
                }
            }
            3 -> {
                val holder = target as ResourceHolder
                val connection = input as SQLiteConnection
                
                // Watch history is ordered by lastWatchedTimestamp DESC, so the most recently
                // watched entry comes first.
                val statement = connection.prepare("SELECT * FROM watch_history ORDER BY lastWatchedTimestamp DESC")
                try {
                    val contentIdIdx = getColumnIndexOrThrow(statement, "contentId")
                    val seasonIdx = getColumnIndexOrThrow(statement, "season")
                    val episodeIdx = getColumnIndexOrThrow(statement, "episode")
                    val titleIdx = getColumnIndexOrThrow(statement, "title")
                    val posterUrlIdx = getColumnIndexOrThrow(statement, "posterUrl")
                    val typeIdx = getColumnIndexOrThrow(statement, "type")
                    val lastWatchedPositionIdx = getColumnIndexOrThrow(statement, "lastWatchedPosition")
                    val durationIdx = getColumnIndexOrThrow(statement, "duration")
                    val lastWatchedTimestampIdx = getColumnIndexOrThrow(statement, "lastWatchedTimestamp")
                    val sourceIndexIdx = getColumnIndexOrThrow(statement, "sourceIndex")
                    val subtitleTrackIndexIdx = getColumnIndexOrThrow(statement, "subtitleTrackIndex")
                    val audioTrackIndexIdx = getColumnIndexOrThrow(statement, "audioTrackIndex")
                    val qualityTrackIndexIdx = getColumnIndexOrThrow(statement, "qualityTrackIndex")
                    val providerNameIdx = getColumnIndexOrThrow(statement, "providerName")

                    val list = ArrayList<WatchHistory>()
                    while (statement.step()) {
                        val cContentId = if (statement.isNull(contentIdIdx)) null else statement.getText(contentIdIdx)
                        // Season, episode and the source and track indexes are narrowed from Long
                        // to Int the same way as in kind 1.
                        val cSeason = statement.getLong(seasonIdx).toInt()
                        val cEpisode = statement.getLong(episodeIdx).toInt()
                        val cTitle = if (statement.isNull(titleIdx)) null else statement.getText(titleIdx)
                        val cPosterUrl = if (statement.isNull(posterUrlIdx)) null else statement.getText(posterUrlIdx)
                        val cType = Converters.toTvType(if (statement.isNull(typeIdx)) null else statement.getText(typeIdx))
                        // Position, duration and timestamp keep their full 64-bit values.
                        val cLastWatchedPosition = statement.getLong(lastWatchedPositionIdx)
                        val cDuration = statement.getLong(durationIdx)
                        val cLastWatchedTimestamp = statement.getLong(lastWatchedTimestampIdx)
                        val cSourceIndex = statement.getLong(sourceIndexIdx).toInt()
                        val cSubtitleTrackIndex = statement.getLong(subtitleTrackIndexIdx).toInt()
                        val cAudioTrackIndex = statement.getLong(audioTrackIndexIdx).toInt()
                        val cQualityTrackIndex = statement.getLong(qualityTrackIndexIdx).toInt()
                        val cProviderName = if (statement.isNull(providerNameIdx)) null else statement.getText(providerNameIdx)
                        
                        // contentId, title and providerName are asserted non-null, so a NULL in
                        // any of them throws for the whole query.
                        list.add(WatchHistory(
                            contentId = cContentId!!,
                            season = cSeason,
                            episode = cEpisode,
                            title = cTitle!!,
                            posterUrl = cPosterUrl,
                            type = cType,
                            lastWatchedPosition = cLastWatchedPosition,
                            duration = cDuration,
                            lastWatchedTimestamp = cLastWatchedTimestamp,
                            sourceIndex = cSourceIndex,
                            subtitleTrackIndex = cSubtitleTrackIndex,
                            audioTrackIndex = cAudioTrackIndex,
                            qualityTrackIndex = cQualityTrackIndex,
                            providerName = cProviderName!!
                        ))
                    }
                    return list
                } finally {
                    statement.close()
                }
            }
            4 -> {
                val fragment = target as SearchFragment
                val response = input as SearchResponse
                // fragment.context is null when the fragment is not attached; in that case the
                // click is dropped and nothing is shown.
                val ctx = fragment.context
                if (ctx != null) {
                    // The click proceeds through the PIN gate, which is given the result's
                    // isRestricted flag. The follow-up action is DownloadRow kind 4.
                    ParentalControl.requirePin(
                        ctx,
                        response.isRestricted,
                        { DownloadRow(4, response, fragment).invoke() }
                    )
                }
                return Unit
            }
            5 -> {
                val tv = target as TextView?
                val index = input as Int
                // A null TextView skips the update. The Int is shown as its decimal text, so 7
                // becomes "7". Passing the Int straight to setText would pick the resource-id
                // overload instead.
                tv?.setText(index.toString())
                return Unit
            }
            6 -> {
                val sheet = target as ShortsEpisodesBottomSheet
                val episodeIndex = input as Int
                // The listener is optional and gets the Int index before the sheet is dismissed.
                // The sheet closes even when no listener is set.
                sheet.selectionListener?.invoke(episodeIndex)
                sheet.dismiss()
                return Unit
            }
            7 -> {
                val sheet = target as EpisodePickerBottomSheet
                val episode = input as Episode
                // Same order as kind 6, but the whole Episode is handed over rather than an index.
                sheet.selectionListener?.invoke(episode)
                sheet.dismiss()
                return Unit
            }
            8 -> {
                val fragment = target as MoviesFragment
                val response = input as SearchResponse
                // requireContext throws IllegalStateException when the fragment is not attached,
                // unlike the null check in kind 4. DownloadRow is built only inside the lambda, so
                // it is created and run only if requirePin invokes the lambda; here its kind is
                // 11.
                ParentalControl.requirePin(
                    fragment.requireContext(),
                    response.isRestricted,
                    { DownloadRow(11, response, fragment).invoke() }
                )
                return Unit
            }
            9 -> {
                val fragment = target as VodCategoryFragment
                val response = input as SearchResponse
                // Same gate for VodCategoryFragment, with DownloadRow kind 12 as the follow-up.
                ParentalControl.requirePin(
                    fragment.requireContext(),
                    response.isRestricted,
                    { DownloadRow(12, response, fragment).invoke() }
                )
                return Unit
            }
            // Kinds 11 and 12 were Room's own internals; they are in DatabaseActionLibraryParts.kt.
            else -> {
                // Produces one element's text for a collection's string form. The collection
                // itself prints as "(this Collection)", which avoids endless recursion when it
                // contains itself. A null element prints as "null".
                val self = target as AbstractCollection<*>
                return if (input === self) "(this Collection)" else input.toString()
            }
        }
    }
}
