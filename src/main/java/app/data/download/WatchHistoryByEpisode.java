/*
 * Looks up the watch_history row for one episode of one content item by matching contentId, season
 * and episode, and returns it as a WatchHistory, or null when none matches. Invoked with a
 * SQLiteConnection (any other argument throws ClassCastException), it prepares the query, binds
 * the three keys and resolves column indexes by name. It then steps once and closes the statement
 * in finally. The row-to-object mapping is the same as in WatchHistoryByContent.
 */
package app.data.download;

import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.telsara.app.data.local.db.Converters;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class WatchHistoryByEpisode implements Function1<Object, Object> {
    /**
     * Only checked for null; queries run on the connection passed to invoke.
     */
    public final ResourceHolder database;
    public final String contentId;
    public final int season;
    public final int episode;

    public WatchHistoryByEpisode(ResourceHolder database, String contentId, int season, int episode) {
        this.database = database;
        this.contentId = contentId;
        this.season = season;
        this.episode = episode;
    }

    @Override
    public final Object invoke(Object obj) {
        WatchHistory watchHistory;
        String contentId = this.contentId;
        int season = this.season;
        int episode = this.episode;
        SQLiteConnection connection = (SQLiteConnection) obj;
        // Throws NullPointerException when database is null, before a statement is prepared.
        this.database.getClass();
        SQLiteStatement statement = connection.prepare("SELECT * FROM watch_history WHERE contentId = ? AND season = ? AND episode = ?");
        try {
            // Placeholders are numbered from 1 in query order: contentId, season, episode.
            statement.bindText(1, contentId);
            statement.bindLong(2, season);
            statement.bindLong(3, episode);
            // Looking up columns by name makes the reads independent of column order; a missing
            // column throws, and the statement is still closed.
            int contentIdColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "contentId");
            int seasonColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "season");
            int episodeColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "episode");
            int titleColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "title");
            int posterUrlColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "posterUrl");
            int typeColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "type");
            int lastWatchedPositionColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "lastWatchedPosition");
            int durationColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "duration");
            int lastWatchedTimestampColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "lastWatchedTimestamp");
            int sourceIndexColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "sourceIndex");
            int subtitleTrackIndexColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "subtitleTrackIndex");
            int audioTrackIndexColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "audioTrackIndex");
            int qualityTrackIndexColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "qualityTrackIndex");
            int providerNameColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "providerName");
            // step is called only once, so if several rows share the three keys, only the first
            // row SQLite returns is used and the rest are ignored.
            if (statement.step()) {
                String id = statement.isNull(contentIdColumn) ? null : statement.getText(contentIdColumn);
                // Season and episode are taken from the row rather than the fields, and are
                // narrowed from long to int.
                int rowSeason = (int) statement.getLong(seasonColumn);
                int rowEpisode = (int) statement.getLong(episodeColumn);
                String title = statement.isNull(titleColumn) ? null : statement.getText(titleColumn);
                String posterUrl = statement.isNull(posterUrlColumn) ? null : statement.getText(posterUrlColumn);
                String typeName = statement.isNull(typeColumn) ? null : statement.getText(typeColumn);
                watchHistory = new WatchHistory(id, rowSeason, rowEpisode, title, posterUrl, Converters.Companion.toTvType(typeName), statement.getLong(lastWatchedPositionColumn), statement.getLong(durationColumn), statement.getLong(lastWatchedTimestampColumn), (int) statement.getLong(sourceIndexColumn), (int) statement.getLong(subtitleTrackIndexColumn), (int) statement.getLong(audioTrackIndexColumn), (int) statement.getLong(qualityTrackIndexColumn), statement.isNull(providerNameColumn) ? null : statement.getText(providerNameColumn));
            } else {
                // No match gives null rather than an exception.
                watchHistory = null;
            }
            return watchHistory;
        } finally {
            statement.close();
        }
    }
}
