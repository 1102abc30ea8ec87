/*
 * Writes one text value into a downloaded_items row when invoked with an open SQLiteConnection.
 * The variant picks the column: 0 is videoFilePath, 1 is subtitleFilePath, and any other value is
 * subtitleFilePathsJson. Each branch prepares one UPDATE keyed on contentId, binds the value and
 * then the id, steps once and closes the statement.
 */
package app.data.download;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

public final class DownloadedPathUpdate implements Function1 {
    public final String filePath;
    public final String contentId;
    public final int variant;

    /**
     * The parameter order is path, then contentId, then variant, so callers holding the id first
     * must swap the first two arguments.
     */
    public DownloadedPathUpdate(String filePath, String contentId, int variant) {
        this.variant = variant;
        this.filePath = filePath;
        this.contentId = contentId;
    }

    @Override
    public Object invoke(Object connection) {
        switch (this.variant) {
            case 0: {
                // Variant 0: Update videoFilePath
                SQLiteStatement statement = ((SQLiteConnection) connection).prepare("UPDATE downloaded_items SET videoFilePath = ? WHERE contentId = ?");
                // prepare runs before the try, so if it throws there is no statement to close.
                try {
                    String filePath = this.filePath;
                    if (filePath == null) {
                        statement.bindNull(1);
                    } else {
                        statement.bindText(1, filePath);
                    }
                    String contentId = this.contentId;
                    // A null contentId binds SQL NULL, which equals no row, so the update then
                    // changes nothing.
                    if (contentId == null) {
                        statement.bindNull(2);
                    } else {
                        statement.bindText(2, contentId);
                    }
                    // One step runs the UPDATE; a contentId with no matching row updates zero rows
                    // without error.
                    statement.step();
                } catch (Throwable th) {
                    // If binding or stepping fails, the statement is closed here before the error
                    // is rethrown; on success it is closed after the try instead.
                    statement.close();
                    throw th;
                }
                statement.close();
                return Unit.INSTANCE;
            }
            case 1: {
                // Variant 1: Update subtitleFilePath
                SQLiteStatement statement2 = ((SQLiteConnection) connection).prepare("UPDATE downloaded_items SET subtitleFilePath = ? WHERE contentId = ?");
                try {
                    String filePath2 = this.filePath;
                    // As in the other variants: a null path (no subtitles) binds SQL NULL.
                    if (filePath2 == null) {
                        statement2.bindNull(1);
                    } else {
                        statement2.bindText(1, filePath2);
                    }
                    String contentId2 = this.contentId;
                    if (contentId2 == null) {
                        statement2.bindNull(2);
                    } else {
                        statement2.bindText(2, contentId2);
                    }
                    statement2.step();
                } catch (Throwable th2) {
                    statement2.close();
                    throw th2;
                }
                statement2.close();
                return Unit.INSTANCE;
            }
            // Reached for every variant except 0 and 1, including negative values.
            default: {
                // Variant 2: Update subtitleFilePathsJson
                SQLiteStatement statement3 = ((SQLiteConnection) connection).prepare("UPDATE downloaded_items SET subtitleFilePathsJson = ? WHERE contentId = ?");
                try {
                    String filePath3 = this.filePath;
                    if (filePath3 == null) {
                        statement3.bindNull(1);
                    } else {
                        statement3.bindText(1, filePath3);
                    }
                    String contentId3 = this.contentId;
                    if (contentId3 == null) {
                        statement3.bindNull(2);
                    } else {
                        statement3.bindText(2, contentId3);
                    }
                    statement3.step();
                } catch (Throwable th3) {
                    statement3.close();
                    throw th3;
                }
                statement3.close();
                return Unit.INSTANCE;
            }
        }
    }
}
