/*
 * Writes one download progress value into a downloaded_items row when it is invoked with an open
 * SQLiteConnection. The variant fixed at construction picks the column: 0 updates
 * videoDownloadPercent, and any other value updates subtitleDownloadPercent.
 */
package app.data.download;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

public final class DownloadPercentUpdate implements Function1 {
    public final String contentId;
    public final int percent;
    public final int variant;

    public DownloadPercentUpdate(int percent, int variant, String contentId) {
        this.variant = variant;
        this.percent = percent;
        this.contentId = contentId;
    }

    /**
     * The argument is cast to SQLiteConnection, so it must be invoked with a connection. It runs
     * one UPDATE and returns Unit; if no row has the contentId, nothing changes and no error is
     * raised.
     */
    @Override
    public Object invoke(Object obj) {
        switch (this.variant) {
            case 0: {
                // Variant 0: Update videoDownloadPercent
                int videoPercent = this.percent;
                String contentId1 = this.contentId;
                SQLiteConnection connection1 = (SQLiteConnection) obj;
                SQLiteStatement statement1 = connection1.prepare("UPDATE downloaded_items SET videoDownloadPercent = ? WHERE contentId = ?");
                try {
                    // The int percent is widened to long and written as given.
                    statement1.bindLong(1, (long) videoPercent);
                    // A null contentId binds SQL NULL, and contentId = NULL matches no row, so the
                    // update then changes nothing.
                    if (contentId1 == null) {
                        statement1.bindNull(2);
                    } else {
                        statement1.bindText(2, contentId1);
                    }
                    statement1.step();
                    return Unit.INSTANCE;
                } finally {
                    // Closes the statement on the normal return and also when binding or stepping
                    // throws.
                    statement1.close();
                }
            }
            // Every variant other than 0 lands here, not only 1.
            default: {
                // Variant 1: Update subtitleDownloadPercent
                int subtitlePercent = this.percent;
                String contentId2 = this.contentId;
                SQLiteConnection connection2 = (SQLiteConnection) obj;
                SQLiteStatement statement2 = connection2.prepare("UPDATE downloaded_items SET subtitleDownloadPercent = ? WHERE contentId = ?");
                try {
                    statement2.bindLong(1, (long) subtitlePercent);
                    if (contentId2 == null) {
                        statement2.bindNull(2);
                    } else {
                        statement2.bindText(2, contentId2);
                    }
                    statement2.step();
                    return Unit.INSTANCE;
                } finally {
                    statement2.close();
                }
            }
        }
    }
}
