package app.data.download;

import converters.Converters;

import java.util.ArrayList;

/**
 * Runs a watch_history query for one contentId, with kind choosing the query. Kind 0 returns every
 * matching row as a list. Any other kind returns the newest row or null. The argument is cast to
 * f1.a_2, so any other type throws ClassCastException.
 */
public final class WatchHistoryByContent implements i9.l_2 {
    public final int kind;
    public final ResourceHolder database;
    public final String contentId;

    public WatchHistoryByContent(ResourceHolder database, String contentId, int kind) {
        this.kind = kind;
        this.database = database;
        this.contentId = contentId;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                // all entries of one content item
                String contentId = this.contentId;
                f1.a_2 connection = (f1.a_2) obj;
                // This throws NullPointerException before any statement is prepared if database is
                // null.
                this.database.getClass();
                f1.c_2 statement = connection.e0("SELECT * FROM watch_history WHERE contentId = ?");
                try {
                    statement.y(1, contentId);
                    // Each column index is fetched by name once, before any row is read, so the
                    // row reads below do not depend on the column order of SELECT *.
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
                    // When nothing matches, this list stays empty; it is never null.
                    ArrayList history = new ArrayList();
                    while (statement.Z()) {
                        // Text columns are checked for NULL and come back as null. The numeric
                        // columns are read without that check.
                        String id = statement.isNull(contentIdColumn) ? null : statement.M(contentIdColumn);
                        // Integer fields are narrowed from long, so a stored value outside int
                        // range wraps: 4294967297 becomes 1. Position, duration and timestamp stay
                        // long.
                        int season = (int) statement.getLong(seasonColumn);
                        int episode = (int) statement.getLong(episodeColumn);
                        String title = statement.isNull(titleColumn) ? null : statement.M(titleColumn);
                        String posterUrl = statement.isNull(posterUrlColumn) ? null : statement.M(posterUrlColumn);
                        String typeName = statement.isNull(typeColumn) ? null : statement.M(typeColumn);
                        history.add(new WatchHistory(id, season, episode, title, posterUrl, Converters.u(typeName), statement.getLong(lastWatchedPositionColumn), statement.getLong(durationColumn), statement.getLong(lastWatchedTimestampColumn), (int) statement.getLong(sourceIndexColumn), (int) statement.getLong(subtitleTrackIndexColumn), (int) statement.getLong(audioTrackIndexColumn), (int) statement.getLong(qualityTrackIndexColumn), statement.isNull(providerNameColumn) ? null : statement.M(providerNameColumn)));
                    }
                    return history;
                } finally {
                    // The statement is closed on every path, including when a read throws.
                    statement.close();
                }
            }
            default: {
                // most recently watched entry of one content item
                f1.a_2 connection = (f1.a_2) obj;
                this.database.getClass();
                // This takes only the newest row by lastWatchedTimestamp. When two rows have equal
                // timestamps, SQL does not fix which one comes first.
                f1.c_2 statement = connection.e0("SELECT * FROM watch_history WHERE contentId = ? ORDER BY lastWatchedTimestamp DESC LIMIT 1");
                try {
                    String contentId = this.contentId;
                    // Unlike kind 0, a null contentId goes through its own binding call here
                    // instead of the string binding.
                    if (contentId == null) {
                        statement.g(1);
                    } else {
                        statement.y(1, contentId);
                    }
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
                    WatchHistory latest;
                    if (statement.Z()) {
                        String id = statement.isNull(contentIdColumn) ? null : statement.M(contentIdColumn);
                        int season = (int) statement.getLong(seasonColumn);
                        int episode = (int) statement.getLong(episodeColumn);
                        String title = statement.isNull(titleColumn) ? null : statement.M(titleColumn);
                        String posterUrl = statement.isNull(posterUrlColumn) ? null : statement.M(posterUrlColumn);
                        String typeName = statement.isNull(typeColumn) ? null : statement.M(typeColumn);
                        latest = new WatchHistory(id, season, episode, title, posterUrl, Converters.u(typeName), statement.getLong(lastWatchedPositionColumn), statement.getLong(durationColumn), statement.getLong(lastWatchedTimestampColumn), (int) statement.getLong(sourceIndexColumn), (int) statement.getLong(subtitleTrackIndexColumn), (int) statement.getLong(audioTrackIndexColumn), (int) statement.getLong(qualityTrackIndexColumn), statement.isNull(providerNameColumn) ? null : statement.M(providerNameColumn));
                    } else {
                        // No matching row gives null, not an empty list, so callers of this kind
                        // must check for null.
                        latest = null;
                    }
                    return latest;
                } finally {
                    statement.close();
                }
            }
        }
    }
}
