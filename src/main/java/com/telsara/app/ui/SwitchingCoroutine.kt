package com.telsara.app.ui

import com.telsara.app.MainActivity
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import app.db.tasks.removeFavorite
import app.channels.ConfigManager
import app.channels.FavoriteStore
import app.listeners2.MainStartupCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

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
            8 -> {
                // Cases 8 and 9 return the callee's result; every other case returns Unit.
                return (subject as suspend (Any?) -> Any?)(payload)
            }
            9 -> {
                return (subject as suspend (Any?) -> Any?)((payload as Ref.ObjectRef<*>).element)
            }
            // Cases 2, 6, 7 and 11 were library code (window layout, ad measurement, a sync task,
            // a constraint tracker); they are in SwitchingCoroutineLibraryParts.kt, and so are
            // cases 1, 3, 4 and 5, which no caller builds and whose classes no file declares
            // (MoviesPageLoader holds the current forms of 4 and 5).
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
