package app.downloads.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import app.data.download.DownloadedItem
import app.db.tasks.ContentRepository

/**
 * ViewModel exposing the download list and the selected filter value.
 */
class DownloadsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Uses the application context, so the repository holds no activity. downloadsLiveData
     * collects the DAO flow only while it has active observers.
     */
    val repository = ContentRepository(application.applicationContext)

    /** Selected filter value, 0 by default. */
    val filterLiveData = MutableLiveData(0L)

    /** Second reference to the same filter value. */
    val filter: MutableLiveData<Long> = filterLiveData

    /** Live list of all downloads. */
    val downloadsLiveData: LiveData<List<DownloadedItem>> = repository.downloadDao.observeItems().asLiveData()
}
