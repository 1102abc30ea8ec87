/*
 * Implements DownloadDao for the downloaded_items table by handing each operation to Room as a
 * small function object that receives a SQLiteConnection. Writes go through
 * DBUtil.performSuspending as non-read-only calls inside a transaction. One-shot reads run
 * read-only without a transaction. The two observe methods build Flows that rerun their query
 * whenever Room reports downloaded_items as changed.
 */
package app.data.download;

import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;

import com.telsara.app.data.local.db.AppDatabase;
import com.telsara.app.data.local.db.Converters;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.Flow;

import unnamed.ContentActionFunction;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class DownloadedItemDaoImpl implements DownloadDao {
    public final RoomDatabase __db;
    public final EntityAdapter __insertionAdapterOfDownloadedItem;
    public final Converters converters;

    public DownloadedItemDaoImpl(AppDatabase appDatabase) {
        this.__db = appDatabase;
        this.__insertionAdapterOfDownloadedItem = new EntityAdapter(0, this);
        this.converters = new Converters();
    }

    @Override
    public Object insert(final DownloadedItem downloadedItem, Continuation<? super Unit> continuation) {
        // The two flags after the database are read-only false and in-transaction true; every
        // write in this class uses that pair.
        return DBUtil.performSuspending(this.__db, false, true, (Function1) new DownloadActionFunction(1, this, downloadedItem), (Continuation) continuation);
    }

    @Override
    public Object deleteByContentId(String str, Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, (Function1) new ContentActionFunction(this, str), (Continuation) continuation);
    }

    @Override
    public Object getByContentId(String str, Continuation<? super DownloadedItem> continuation) {
        // Read-only and outside a transaction, the pattern used by each one-shot read here.
        return DBUtil.performSuspending(this.__db, true, false, (Function1) new DownloadedItemByContentId(str), (Continuation) continuation);
    }

    @Override
    public Flow<List<DownloadedItem>> observeItems() {
        // The table-name array is what the Flow watches: a change to downloaded_items makes it
        // rerun query variant 0 and emit a fresh list.
        return FlowUtil.createFlow(this.__db, false, new String[]{"downloaded_items"}, (Function1) new DownloadQueryFunction(this, 0));
    }

    @Override
    public Flow<List<String>> observeDownloads() {
        // Watches the same table as observeItems but runs query variant 1, which is built without
        // a reference to this DAO.
        return FlowUtil.createFlow(this.__db, false, new String[]{"downloaded_items"}, (Function1) new DownloadQueryFunction(1));
    }

    @Override
    public Object updateDownloadState(final String str, final DownloadStatus downloadStatus, Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, (Function1) new DownloadActionFunction(this, downloadStatus, str), (Continuation) continuation);
    }

    /**
     * DownloadPercentUpdate takes the percent first, then the variant (0 video, 1 subtitle), then
     * the contentId.
     */
    @Override
    public Object updateProgress(final String str, final int percent, Continuation<? super Unit> continuation) {
        // Example: updateProgress("x", 40) builds DownloadPercentUpdate(40, 0, "x"), which runs
        // UPDATE downloaded_items SET videoDownloadPercent = 40 WHERE contentId = 'x'.
        return DBUtil.performSuspending(this.__db, false, true, (Function1) new DownloadPercentUpdate(percent, 0, str), (Continuation) continuation);
    }

    @Override
    public Object updateSubtitleProgress(final String str, final int percent, Continuation<? super Unit> continuation) {
        // Variant 1 sends the same percent to subtitleDownloadPercent instead.
        return DBUtil.performSuspending(this.__db, false, true, (Function1) new DownloadPercentUpdate(percent, 1, str), (Continuation) continuation);
    }

    @Override
    public Object updateVideoFilePath(final String str, final String str2, Continuation<? super Unit> continuation) {
        // The second parameter is the path and the first is the contentId. DownloadedPathUpdate
        // takes the path first, then the id, then the variant, which is 0 (videoFilePath) here.
        return DBUtil.performSuspending(this.__db, false, true, (Function1) new DownloadedPathUpdate(str2, str, 0), (Continuation) continuation);
    }

    @Override
    public Object updateSubtitleFilePath(final String str, final String str2, Continuation<? super Unit> continuation) {
        // Variant 1 targets subtitleFilePath.
        return DBUtil.performSuspending(this.__db, false, true, (Function1) new DownloadedPathUpdate(str2, str, 1), (Continuation) continuation);
    }

    @Override
    public Object updateSubtitleFilePathsJson(final String str, final String str2, Continuation<? super Unit> continuation) {
        // Variant 2 stores str2 unchanged in subtitleFilePathsJson; the JSON text is neither built
        // nor checked here.
        return DBUtil.performSuspending(this.__db, false, true, (Function1) new DownloadedPathUpdate(str2, str, 2), (Continuation) continuation);
    }

    @Override
    public Object updateFileSize(final String str, final long j, Continuation<? super Unit> continuation) {
        // FileSizeUpdate takes the size before the contentId, the reverse of this method's
        // parameters.
        return DBUtil.performSuspending(this.__db, false, true, (Function1) new FileSizeUpdate(j, str), (Continuation) continuation);
    }

    @Override
    public Object getNextQueuedDownload(Continuation<? super DownloadedItem> continuation) {
        // Query variants 2 and 3 run read-only outside a transaction; which row counts as next or
        // active is decided by that function object.
        return DBUtil.performSuspending(this.__db, true, false, (Function1) new DownloadQueryFunction(this, 2), (Continuation) continuation);
    }

    @Override
    public Object getActiveDownloadCount(Continuation<? super Integer> continuation) {
        return DBUtil.performSuspending(this.__db, true, false, (Function1) new DownloadQueryFunction(this, 3), (Continuation) continuation);
    }
}
