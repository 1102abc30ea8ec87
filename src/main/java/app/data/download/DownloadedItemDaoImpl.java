package app.data.download;

import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;

import app.download2.DownloadJob;

import com.telsara.app.data.local.db.AppDatabase;

import converters.Converters;

import unnamed.ContentActionFunction;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class DownloadedItemDaoImpl {
    public final RoomDatabase __db;
    public final EntityAdapter __insertionAdapterOfDownloadedItem;
    public final Converters __preparedStmtsPool;

    public DownloadedItemDaoImpl(AppDatabase appDatabase) {
        this.__db = appDatabase;
        this.__insertionAdapterOfDownloadedItem = new EntityAdapter(0, this);
        this.__preparedStmtsPool = new Converters(3);
    }

    public Object insert(final DownloadedItem downloadedItem, Continuation suspendLambda) {
        return DBUtil.performSuspending(this.__db, false, true, new DownloadedItemInsert(this, downloadedItem), suspendLambda);
    }

    public Object deleteByContentId(String str, Continuation suspendLambda) {
        return DBUtil.performSuspending(this.__db, true, false, new ContentActionFunction(this, str), suspendLambda);
    }

    /**
     * The table list names what the query reads. Any further table the query function reads must
     * be added here too.
     */
    public Flow observeItems() {
        return FlowUtil.createFlow(this.__db, false, new String[]{"downloaded_items"}, new DownloadQueryFunction(this, 0));
    }

    public Flow observeDownloads() {
        return FlowUtil.createFlow(this.__db, false, new String[]{"downloaded_items"}, new DownloadQueryFunction(1));
    }

    public Object updateDownloadState(final String str, final DownloadStatus downloadStatus, Continuation continuation2) {
        return DBUtil.performSuspending(this.__db, false, true, new DownloadActionFunction(this, downloadStatus, str), continuation2);
    }

    /**
     * Here str is the contentId and str2 the path. DownloadedPathUpdate takes the path first, so
     * the two are swapped on purpose.
     */
    public Object updateVideoFilePath(final String str, final String str2, DownloadJob downloadJob) {
        return DBUtil.performSuspending(this.__db, false, true, new DownloadedPathUpdate(str2, str, 0), downloadJob);
    }

    /**
     * Variant 1 picks the subtitleFilePath column.
     */
    public Object updateSubtitleFilePath(final String str, final String str2, DownloadJob downloadJob) {
        return DBUtil.performSuspending(this.__db, false, true, new DownloadedPathUpdate(str2, str, 1), downloadJob);
    }

    /**
     * Variant 2 picks the subtitleFilePathsJson column. The string is written as given and is not
     * parsed here.
     */
    public Object updateSubtitleFilePathsJson(final String str, final String str2, DownloadJob downloadJob) {
        return DBUtil.performSuspending(this.__db, false, true, new DownloadedPathUpdate(str2, str, 2), downloadJob);
    }

    /**
     * FileSizeUpdate takes the size first and the contentId second.
     */
    public Object updateFileSize(final String str, final long j, DownloadJob downloadJob) {
        return DBUtil.performSuspending(this.__db, false, true, new FileSizeUpdate(j, str), downloadJob);
    }

}
