package app.data.download;

/**
 * Deletes the watch_history row for one contentId, season and episode. It holds no database of its
 * own and only uses the connection passed to invoke.
 */
public final class DeleteWatchHistoryEpisode implements i9.l_2 {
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
        f1.c_2 statement = ((f1.a_2) obj).e0("DELETE FROM watch_history WHERE contentId = ? AND season = ? AND episode = ?");
        String contentId = this.contentId;
        try {
            if (contentId == null) {
                statement.g(1);
            } else {
                statement.y(1, contentId);
            }
            statement.c(2, season);
            statement.c(3, episode);
            statement.Z();
            // The same constant is returned whether or not a row matched, so callers cannot tell
            // if anything was deleted.
            return t8.l_2.a;
        } finally {
            statement.close();
        }
    }
}
