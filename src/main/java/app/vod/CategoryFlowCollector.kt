package app.vod

import com.telsara.app.data.local.db.AppDatabase
import com.telsara.app.ui.MoviesUpdateCollector
import com.telsara.app.ui.movies.VodCategoryFragment
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that collects the database flow into the fragment for as long as it runs.
 */
class CategoryFlowCollector(
    private val fragment: VodCategoryFragment,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // requireContext throws when the fragment is detached, so this block must start while it
        // is attached.
        val dao = AppDatabase.getDatabase(fragment.requireContext()).getFavoriteDao()
        val adapter = MoviesUpdateCollector(2, fragment)
        // The downloads DAO (getFavoriteDao) gives the content ids of the completed downloads.
        // This suspends for as long as the flow keeps emitting.
        dao.observeDownloads().collect(adapter)
    }
}
