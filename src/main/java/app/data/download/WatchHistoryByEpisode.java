package app.data.download;

import converters.Converters;

/**
 * Looks up the watch_history row for one contentId, season and episode. It returns null when
 * nothing matches. If several rows match, only the first row the statement yields is read.
 */
public final class WatchHistoryByEpisode implements i9.l_2 {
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
        f1.a_2 connection = (f1.a_2) obj;
        this.database.getClass();
        f1.c_2 statement = connection.e0("SELECT * FROM watch_history WHERE contentId = ? AND season = ? AND episode = ?");
        try {
            // contentId always goes through the string binding, with no null branch. Season and
            // episode fill parameters 2 and 3 in the order they appear in the SQL.
            statement.y(1, contentId);
            statement.c(2, season);
            statement.c(3, episode);
            int contentIdColumn = ba.l_2.m(statement, "contentId");
            int seasonColumn = ba.l_2.m(statement, "season");
            int episodeColumn = ba.l_2.m(statement, "episode");
            int titleColumn = ba.l_2.m(statement, "title");
            int posterUrlColumn = ba.l_2.m(statement, "posterUrl");
            int typeColumn = ba.l_2.m(statement, "type");
            int lastWatchedPositionColumn = ba.l_2.m(statement, "lastWatchedPosition");
            int durationColumn = ba.l_2.m(statement, "duration");
            int lastWatchedTimestampColumn = ba.l_2.m(statement, "lastWatchedTimestamp");
            int sourceIndexColumn = ba.l_2.m(statement, "sourceIndex");
            int subtitleTrackIndexColumn = ba.l_2.m(statement, "subtitleTrackIndex");
            int audioTrackIndexColumn = ba.l_2.m(statement, "audioTrackIndex");
            int qualityTrackIndexColumn = ba.l_2.m(statement, "qualityTrackIndex");
            int providerNameColumn = ba.l_2.m(statement, "providerName");
            if (statement.Z()) {
                String id = statement.isNull(contentIdColumn) ? null : statement.M(contentIdColumn);
                // Season and episode are taken from the row rather than from the fields, and are
                // narrowed from long to int.
                int rowSeason = (int) statement.getLong(seasonColumn);
                int rowEpisode = (int) statement.getLong(episodeColumn);
                String title = statement.isNull(titleColumn) ? null : statement.M(titleColumn);
                String posterUrl = statement.isNull(posterUrlColumn) ? null : statement.M(posterUrlColumn);
                String typeName = statement.isNull(typeColumn) ? null : statement.M(typeColumn);
                watchHistory = new WatchHistory(id, rowSeason, rowEpisode, title, posterUrl, Converters.u(typeName), statement.getLong(lastWatchedPositionColumn), statement.getLong(durationColumn), statement.getLong(lastWatchedTimestampColumn), (int) statement.getLong(sourceIndexColumn), (int) statement.getLong(subtitleTrackIndexColumn), (int) statement.getLong(audioTrackIndexColumn), (int) statement.getLong(qualityTrackIndexColumn), statement.isNull(providerNameColumn) ? null : statement.M(providerNameColumn));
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
