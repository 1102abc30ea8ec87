/*
 * Holds download screen state: a list of downloads from the repository store's observed stream,
 * plus a byte counter starting at zero.
 */
package app.downloads

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import data.DownloadItem
import repository.DownloadRepository

class DownloadsViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = DownloadRepository(app.applicationContext)

    /**
     * asLiveData collects only while observed, so value stays null until the first emission
     * arrives.
     */
    val downloads: LiveData<List<DownloadItem>> =
        repo.store.observeAll().asLiveData()

    val bytesCount = MutableLiveData(0L)
    val bytesCountView: LiveData<Long> = bytesCount
}
