package app.data.download;

import converters.Converters;

/**
 * Looks up the watch_history row for one contentId, season and episode. It returns null when
 * nothing matches. If several rows match, only the first row the statement yields is read.
 */
public final class WatchHistoryByEpisode implements kotlin.jvm.functions.Function1 {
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
        androidx.sqlite.SQLiteConnection connection = (androidx.sqlite.SQLiteConnection) obj;
        this.database.getClass();
        androidx.sqlite.SQLiteStatement statement = connection.prepare("SELECT * FROM watch_history WHERE contentId = ? AND season = ? AND episode = ?");
        try {
            // contentId always goes through the string binding, with no null branch. Season and
            // episode fill parameters 2 and 3 in the order they appear in the SQL.
            statement.bindText(1, contentId);
            statement.bindLong(2, season);
            statement.bindLong(3, episode);
            int contentIdColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "contentId");
            int seasonColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "season");
            int episodeColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "episode");
            int titleColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "title");
            int posterUrlColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "posterUrl");
            int typeColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "type");
            int lastWatchedPositionColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "lastWatchedPosition");
            int durationColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "duration");
            int lastWatchedTimestampColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "lastWatchedTimestamp");
            int sourceIndexColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "sourceIndex");
            int subtitleTrackIndexColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "subtitleTrackIndex");
            int audioTrackIndexColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "audioTrackIndex");
            int qualityTrackIndexColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "qualityTrackIndex");
            int providerNameColumn = androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow(statement, "providerName");
            if (statement.step()) {
                String id = statement.isNull(contentIdColumn) ? null : statement.getText(contentIdColumn);
                // Season and episode are taken from the row rather than from the fields, and are
                // narrowed from long to int.
                int rowSeason = (int) statement.getLong(seasonColumn);
                int rowEpisode = (int) statement.getLong(episodeColumn);
                String title = statement.isNull(titleColumn) ? null : statement.getText(titleColumn);
                String posterUrl = statement.isNull(posterUrlColumn) ? null : statement.getText(posterUrlColumn);
                String typeName = statement.isNull(typeColumn) ? null : statement.getText(typeColumn);
                watchHistory = new WatchHistory(id, rowSeason, rowEpisode, title, posterUrl, Converters.toTvType(typeName), statement.getLong(lastWatchedPositionColumn), statement.getLong(durationColumn), statement.getLong(lastWatchedTimestampColumn), (int) statement.getLong(sourceIndexColumn), (int) statement.getLong(subtitleTrackIndexColumn), (int) statement.getLong(audioTrackIndexColumn), (int) statement.getLong(qualityTrackIndexColumn), statement.isNull(providerNameColumn) ? null : statement.getText(providerNameColumn));
            } else {
                watchHistory = null;
            }
            return watchHistory;
        } finally {
            // Closing in the finally block releases the statement even when a read throws.
            statement.close();
        }
    }
}
