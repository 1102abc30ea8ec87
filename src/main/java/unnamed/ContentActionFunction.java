package unnamed;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import app.data.download.DownloadedItemDaoImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Deletes the downloaded_items row with the given contentId (DownloadDao.deleteByContentId). The
 * dao is accepted as the DAO's other query functions take it, but not stored.
 */
public final class ContentActionFunction implements Function1<Object, Object> {
    public final String contentId;

    public ContentActionFunction(DownloadedItemDaoImpl dao, String contentId) {
        this.contentId = contentId;
    }

    @Override
    public Object invoke(Object connection) {
        SQLiteStatement statement = ((SQLiteConnection) connection).prepare("DELETE FROM downloaded_items WHERE contentId = ?");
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
