/*
 * Stores a file size in the fileSizeBytes column of the downloaded_items row with the given
 * contentId, when invoked with an open SQLiteConnection. The statement is closed whether the
 * update succeeds or throws.
 */
package app.data.download;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

public final class FileSizeUpdate implements Function1 {
    public final long fileSize;
    public final String contentId;

    public FileSizeUpdate(long fileSize, String contentId) {
        this.fileSize = fileSize;
        this.contentId = contentId;
    }

    @Override
    public Object invoke(Object obj) {
        long size = this.fileSize;
        String contentId = this.contentId;
        SQLiteConnection connection = (SQLiteConnection) obj;
        SQLiteStatement statement = connection.prepare("UPDATE downloaded_items SET fileSizeBytes = ? WHERE contentId = ?");
        try {
            // The long is bound directly, so sizes beyond the int range are kept whole.
            statement.bindLong(1, size);
            if (contentId == null) {
                statement.bindNull(2);
            } else {
                statement.bindText(2, contentId);
            }
            statement.step();
            return Unit.INSTANCE;
        } finally {
            statement.close();
        }
    }
}
