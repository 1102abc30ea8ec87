package unnamed;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import app.data.download.DownloadedItemDaoImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Deletes the rows of one contentId; kind picks the table: 0 downloaded_items
 * (DownloadDao.deleteByContentId), 2 favorites, 3 watch_history (ContentRepository's
 * CacheStringTask cases 5 and 4). The dao is accepted as the DAO's other query functions take it,
 * but not stored.
 */
public final class ContentActionFunction implements Function1<Object, Object> {
    public final String contentId;
    public final int kind;

    public ContentActionFunction(DownloadedItemDaoImpl dao, String contentId) {
        this.contentId = contentId;
        this.kind = 0;
    }

    public ContentActionFunction(String contentId, int kind) {
        this.contentId = contentId;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object connection) {
        String sql;
        switch (this.kind) {
            case 2:
                sql = "DELETE FROM favorites WHERE contentId = ?";
                break;
            case 3:
                sql = "DELETE FROM watch_history WHERE contentId = ?";
                break;
            default:
                sql = "DELETE FROM downloaded_items WHERE contentId = ?";
                break;
        }
        SQLiteStatement statement = ((SQLiteConnection) connection).prepare(sql);
        try {
            // A null contentId binds NULL, which matches no row, so nothing is deleted.
            if (this.contentId == null) {
                statement.bindNull(1);
            } else {
                statement.bindText(1, this.contentId);
            }
            statement.step();
            return Unit.INSTANCE;
        } finally {
            statement.close();
        }
    }
}
