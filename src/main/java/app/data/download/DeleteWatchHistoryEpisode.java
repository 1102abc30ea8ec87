/*
 * Deletes the watch_history rows that match one contentId, season and episode when invoked with a
 * SQLiteConnection, then returns Unit. The statement is prepared, bound, stepped once and closed,
 * in that order.
 */
package app.data.download;

public final class DeleteWatchHistoryEpisode implements kotlin.jvm.functions.Function1 {
    public final String contentId;
    public final int season;
    public final int episode;

    public DeleteWatchHistoryEpisode(String contentId, int season, int episode) {
        this.contentId = contentId;
        this.season = season;
        this.episode = episode;
    }

    @Override
    public final Object invoke(Object obj) {
        int season = this.season;
        int episode = this.episode;
        androidx.sqlite.SQLiteStatement statement = ((androidx.sqlite.SQLiteConnection) obj).prepare("DELETE FROM watch_history WHERE contentId = ? AND season = ? AND episode = ?");
        String contentId = this.contentId;
        try {
            // A null contentId is bound as SQL NULL, and no row compares equal to NULL with =, so
            // nothing is deleted in that case.
            if (contentId == null) {
                statement.bindNull(1);
            } else {
                statement.bindText(1, contentId);
            }
            statement.bindLong(2, season);
            statement.bindLong(3, episode);
            statement.step();
            return kotlin.Unit.INSTANCE;
        } finally {
            statement.close();
        }
    }
}
