/*
 * Reads watch_history rows for a content item into WatchHistory objects, wherever a function from
 * connection to result is expected. Each invocation prepares one statement, binds contentId and
 * maps column names to indexes once. It then steps through the rows, builds a WatchHistory from
 * each, and closes the statement in finally, so it is released on success or on any exception. The
 * two branches share the same column-to-constructor mapping. They differ only in the query, in how
 * a null contentId is bound, and in whether one row or all rows are kept.
 */
package app.data.download;

import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.telsara.app.data.local.db.Converters;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

/**
 * Runs a watch_history query for one contentId, with kind choosing the query. Kind 0 returns every
 * matching row as a list. Any other kind returns the newest row or null. The argument is cast to
 * SQLiteConnection, so any other type throws ClassCastException.
 */
public final class WatchHistoryByContent implements Function1<Object, Object> {
    /**
     * Selects the query: 0 reads all rows of the item, and any other value, such as 1 or -1, takes
     * the default branch.
     */
    public final int kind;
    /**
     * Only checked for null before each query; the statement is prepared on the connection passed
     * to invoke, not through this holder.
     */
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
                SQLiteConnection connection = (SQLiteConnection) obj;
                // Throws NullPointerException here when database is null, before any statement is
                // prepared.
                this.database.getClass();
                SQLiteStatement statement = connection.prepare("SELECT * FROM watch_history WHERE contentId = ?");
                try {
                    statement.bindText(1, contentId);
                    // Indexes are resolved by column name once before stepping, so the column
                    // order of SELECT * does not matter. A missing column makes
                    // getColumnIndexOrThrow throw, and the finally block still closes the
                    // statement.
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
                    ArrayList history = new ArrayList();
                    // step returns true while a row is available. With no matching rows the loop
                    // never runs, and an empty list is returned, never null.
                    while (statement.step()) {
                        String id = statement.isNull(contentIdColumn) ? null : statement.getText(contentIdColumn);
                        // Integer columns are read as long and narrowed with an int cast, which
                        // keeps only the low 32 bits, so a stored 4294967297 becomes 1.
                        int season = (int) statement.getLong(seasonColumn);
                        int episode = (int) statement.getLong(episodeColumn);
                        String title = statement.isNull(titleColumn) ? null : statement.getText(titleColumn);
                        String posterUrl = statement.isNull(posterUrlColumn) ? null : statement.getText(posterUrlColumn);
                        String typeName = statement.isNull(typeColumn) ? null : statement.getText(typeColumn);
                        // Text columns are checked with isNull first, so a NULL becomes a Java
                        // null. The type text, possibly null, is converted by Converters.toTvType.
                        // The constructor receives the fourteen values in the order their indexes
                        // were looked up.
                        history.add(new WatchHistory(id, season, episode, title, posterUrl, Converters.Companion.toTvType(typeName), statement.getLong(lastWatchedPositionColumn), statement.getLong(durationColumn), statement.getLong(lastWatchedTimestampColumn), (int) statement.getLong(sourceIndexColumn), (int) statement.getLong(subtitleTrackIndexColumn), (int) statement.getLong(audioTrackIndexColumn), (int) statement.getLong(qualityTrackIndexColumn), statement.isNull(providerNameColumn) ? null : statement.getText(providerNameColumn)));
                    }
                    return history;
                } finally {
                    statement.close();
                }
            }
            default: {
                // most recently watched entry of one content item
                SQLiteConnection connection = (SQLiteConnection) obj;
                this.database.getClass();
                // Ordering by lastWatchedTimestamp descending with LIMIT 1 keeps only the newest
                // row: for stored timestamps 100, 300 and 200, the row with 300 is returned. For
                // rows with equal timestamps, SQLite chooses which one comes first.
                SQLiteStatement statement = connection.prepare("SELECT * FROM watch_history WHERE contentId = ? ORDER BY lastWatchedTimestamp DESC LIMIT 1");
                try {
                    String contentId = this.contentId;
                    // A null contentId is bound as SQL NULL, which no = comparison matches, so the
                    // query yields no row and null is returned.
                    if (contentId == null) {
                        statement.bindNull(1);
                    } else {
                        statement.bindText(1, contentId);
                    }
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
                    WatchHistory latest;
                    // Stepped at most once, since LIMIT 1 allows a single row; false means no row
                    // matched.
                    if (statement.step()) {
                        String id = statement.isNull(contentIdColumn) ? null : statement.getText(contentIdColumn);
                        int season = (int) statement.getLong(seasonColumn);
                        int episode = (int) statement.getLong(episodeColumn);
                        String title = statement.isNull(titleColumn) ? null : statement.getText(titleColumn);
                        String posterUrl = statement.isNull(posterUrlColumn) ? null : statement.getText(posterUrlColumn);
                        String typeName = statement.isNull(typeColumn) ? null : statement.getText(typeColumn);
                        latest = new WatchHistory(id, season, episode, title, posterUrl, Converters.Companion.toTvType(typeName), statement.getLong(lastWatchedPositionColumn), statement.getLong(durationColumn), statement.getLong(lastWatchedTimestampColumn), (int) statement.getLong(sourceIndexColumn), (int) statement.getLong(subtitleTrackIndexColumn), (int) statement.getLong(audioTrackIndexColumn), (int) statement.getLong(qualityTrackIndexColumn), statement.isNull(providerNameColumn) ? null : statement.getText(providerNameColumn));
                    } else {
                        latest = null;
                    }
                    // Null, not an exception, signals that nothing was found, so callers must
                    // handle it.
                    return latest;
                } finally {
                    statement.close();
                }
            }
        }
    }
}
