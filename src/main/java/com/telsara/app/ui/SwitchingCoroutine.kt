package com.telsara.app.ui

import android.app.Application
import com.telsara.app.MainActivity
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.movies.MovieDetailsFragment
import com.telsara.app.ui.movies.MoviesFragment
import app.data.download.WatchHistory
import app.db.tasks.CacheStringTask
import app.db.tasks.removeFavorite
import catalog.MovieCategory
import history.HistoryStore
import model.MediaEntry
import repository.SaveCoroutine
import results.ResultCoroutine
import viewmodel.MediaViewModel
import app.channels.ConfigManager
import app.channels.FavoriteStore
import app.listeners2.MainStartupCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException

/**
 * Coroutine body shared by several screens and helpers; [caseIndex] selects the task to run.
 * Tasks 10 and onwards run on the scope they are invoked with instead of a fixed [subject].
 */
class SwitchingCoroutine(
    private val subject: Any?,
    private val payload: Any?,
    private val caseIndex: Int,
) : suspend (CoroutineScope) -> Any? {

    /**
     * This constructor leaves subject null, so it suits only cases that read payload or scope
     * alone, such as 10 and above.
     */
    constructor(payload: Any?, caseIndex: Int) : this(null, payload, caseIndex)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (caseIndex) {
            0 -> {
                val item = payload as SearchResponse
                val fragment = subject as FavoritesFragment
                // A detached fragment has no context, so nothing is removed or refreshed.
                val context = fragment.context ?: return Unit
                if (item.type == TvType.Live) {
                    // live channels are stored by their numeric stream id
                    val streamId = item.url.toIntOrNull()
                    if (streamId != null) {
                        FavoriteStore.removeFavorite(context, streamId)
                    }
                } else {
                    fragment.repository.removeFavorite(item.url)
                }
                withContext(Dispatchers.Main) { FavoritesRemovalCoroutine(0, fragment).execute() }
            }
            1 -> {
                val activity = subject as VodPlayerActivity
                val items = payload as List<*>
                try {
                    delay(350L)
                    // After the 350 ms pause, the activity may have finished; in that case no
                    // result is posted.
                    if (activity.isFinishing || activity.isDestroyed) {
                        return Unit
                    }
                    // The copy is taken under the list's own lock, so edits made while preparing
                    // do not affect this batch.
                    val snapshot = synchronized(items) { items.toList() }
                    val prepared = activity.prepareItems(snapshot)
                    withContext(Dispatchers.Main, ResultCoroutine(activity, prepared, 4))
                } catch (e: CancellationException) {
                    // cancellation ends the update quietly
                }
            }
            3 -> {
                val entry = payload as MediaEntry
                val viewModel = subject as MediaViewModel
                // The id and the entry are saved before the repository write runs on IO.
                HistoryStore.saveLastId(viewModel.getApplication<Application>(), entry.id)
                HistoryStore.save(viewModel.getApplication<Application>(), entry)
                val repository = viewModel.repository
                withContext(Dispatchers.IO, SaveCoroutine(repository, entry, 0))
            }
            4 -> {
                val fragment = subject as MovieDetailsFragment
                val repository = fragment.repository
                val entries = withContext(Dispatchers.IO, CacheStringTask(repository, payload as String, null, 2)) as List<WatchHistory>
                // Entries that share a season and episode pair collapse to one. For example, two
                // entries for (1, 3) leave only the later one in the map.
                val byEpisode = entries.associateBy { Pair(it.season, it.episode) }
                withContext(Dispatchers.Main, ResultCoroutine(fragment, byEpisode, 9))
            }
            5 -> {
                val fragment = subject as MoviesFragment
                try {
                    val provider = fragment.provider
                    val category = payload as MovieCategory
                    val filter = fragment.filter
                    val results = provider.filterContent(
                        category.id,
                        fragment.page,
                        fragment.pageSize,
                        filter.genre,
                        filter.year,
                        filter.country,
                        filter.language,
                        filter.sortBy,
                        category.type,
                    )
                    withContext(Dispatchers.Main, ResultCoroutine(fragment, results, 10))
                } catch (e: Exception) {
                    withContext(Dispatchers.Main, StateUpdateCoroutine(fragment, 3))
                }
            }
            8 -> {
                // Cases 8 and 9 return the callee's result; every other case returns Unit.
                return (subject as suspend (Any?) -> Any?)(payload)
            }
            9 -> {
                return (subject as suspend (Any?) -> Any?)((payload as Ref.ObjectRef<*>).element)
            }
            // Cases 2, 6, 7 and 11 were library code (window layout, ad measurement, a sync task,
            // a constraint tracker); they are in SwitchingCoroutineLibraryParts.kt.
            else -> {
                val activity = payload as MainActivity
                // checks the config for changes every two hours while the scope is active
                while (scope.isActive) {
                    try {
                        if (ConfigManager.checkForChanges(activity)) {
                            withContext(Dispatchers.Main) { MainStartupCoroutine(activity, 5).run(this) }
                        }
                    } catch (e: Exception) {
                        // a failed check is retried on the next round
                    }
                    delay(7200000L)
                }
            }
        }
        return Unit
    }
}
