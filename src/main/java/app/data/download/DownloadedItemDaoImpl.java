package app.data.download;

import androidx.leanback.widget.d1_2;
import androidx.room.RoomDatabase;

import app.delegate.SuppressedAdder;
import app.download2.DownloadJob;

import coroutines.SuspendLambda;

import com.telsara.app.data.local.db.AppDatabase;

import converters.Converters;

import unnamed.ContentActionFunction;

import flow.ObservableQuery;

import continuations.Continuation2;

public final class DownloadedItemDaoImpl {
    public final RoomDatabase __db;
    public final EntityAdapter __insertionAdapterOfDownloadedItem;
    public final Converters __preparedStmtsPool;

    public DownloadedItemDaoImpl(AppDatabase appDatabase) {
        this.__db = appDatabase;
        this.__insertionAdapterOfDownloadedItem = new EntityAdapter(0, this);
        this.__preparedStmtsPool = new Converters(3);
    }

    public Object insert(final DownloadedItem downloadedItem, SuspendLambda suspendLambda) {
        return d1_2.t(this.__db, new DownloadedItemInsert(this, downloadedItem), suspendLambda, false, true);
    }

    public Object deleteByContentId(String str, SuspendLambda suspendLambda) {
        return d1_2.t(this.__db, new ContentActionFunction(this, str), suspendLambda, true, false);
    }

    /**
     * The table list names what the query reads. Any further table the query function reads must
     * be added here too.
     */
    public ObservableQuery observeItems() {
        return SuppressedAdder.createLiveData(this.__db, new String[]{"downloaded_items"}, new DownloadQueryFunction(this, 0));
    }

    public ObservableQuery observeDownloads() {
        return SuppressedAdder.createLiveData(this.__db, new String[]{"downloaded_items"}, new DownloadQueryFunction(1));
    }

    public Object updateDownloadState(final String str, final DownloadStatus downloadStatus, Continuation2 continuation2) {
        return d1_2.t(this.__db, new DownloadActionFunction(this, downloadStatus, str), continuation2, false, true);
    }

    /**
     * Here str is the contentId and str2 the path. DownloadedPathUpdate takes the path first, so
     * the two are swapped on purpose.
     */
    public Object updateVideoFilePath(final String str, final String str2, DownloadJob downloadJob) {
        return d1_2.t(this.__db, new DownloadedPathUpdate(str2, str, 0), downloadJob, false, true);
    }

    /**
     * Variant 1 picks the subtitleFilePath column.
     */
    public Object updateSubtitleFilePath(final String str, final String str2, DownloadJob downloadJob) {
        return d1_2.t(this.__db, new DownloadedPathUpdate(str2, str, 1), downloadJob, false, true);
    }

    /**
     * Variant 2 picks the subtitleFilePathsJson column. The string is written as given and is not
     * parsed here.
     */
    public Object updateSubtitleFilePathsJson(final String str, final String str2, DownloadJob downloadJob) {
        return d1_2.t(this.__db, new DownloadedPathUpdate(str2, str, 2), downloadJob, false, true);
    }

    /**
     * FileSizeUpdate takes the size first and the contentId second.
     */
    public Object updateFileSize(final String str, final long j, DownloadJob downloadJob) {
        return d1_2.t(this.__db, new FileSizeUpdate(j, str), downloadJob, false, true);
    }

}
