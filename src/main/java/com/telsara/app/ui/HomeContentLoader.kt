/*
 * Loads one piece of browse-screen content inside a coroutine and hands the result to the main
 * thread. Tab 0 reads favorite ids from the watch store and runs the hero setup with them. Tabs 1,
 * 2 and any other index fetch items from the provider and pass them to VodBrowseUpdater tagged 1,
 * 2 or 3. Long numeric channel ids use the main-page call and other ids use the filtered query,
 * which only tab 1 also calls with a type id.
 */
package com.telsara.app.ui

import com.telsara.app.providers.MainPageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.db.tasks.getAllFavorites

class HomeContentLoader(private val fragment: VodBrowseFragment, private val tabIndex: Int) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (tabIndex) {
            0 -> {
                // Ids are collected into a set, so duplicate favorites collapse to one; a null
                // watch store throws here.
                val favoriteIds = fragment.watchStore!!.getAllFavorites().map { it.contentId }.toSet()
                withContext(Dispatchers.Main) { VodHeroLambda(fragment, favoriteIds, 0).run() }
            }
            1 -> {
                try {
                    // Long numeric ids (list ids) load through the main-page call with an empty second
                    // field. Other ids go through the filtered query.
                    val items = if (fragment.isLongNumericId(fragment.channelId)) {
                        fragment.provider.getMainPage(fragment.page, MainPageRequest(fragment.channelId, "")).items
                    } else {
                        // Filter values are read from the fragment's paging state at the moment of
                        // the call.
                        val filter = fragment.pagingState
                        fragment.provider.filterContent(fragment.channelId, fragment.page, fragment.pageSize, filter.genre, filter.country, filter.year, fragment.sortLabel, filter.classify, filter.getTypeId())
                    }
                    withContext(Dispatchers.Main, VodBrowseUpdater(fragment, items, 1))
                } catch (e: Exception) {
                    // Errors are shown through the error coroutine, with case 0 for this tab and
                    // case 1 for tab 2.
                    withContext(Dispatchers.Main, ShowVodErrorCoroutine(fragment, e, 0))
                }
            }
            2 -> {
                try {
                    val items = if (fragment.isLongNumericId(fragment.channelId)) {
                        fragment.provider.getMainPage(fragment.page, MainPageRequest(fragment.channelId, "")).items
                    } else {
                        val filter = fragment.pagingState
                        fragment.provider.filterContent(fragment.channelId, fragment.page, fragment.pageSize, filter.genre, filter.country, filter.year, fragment.sortLabel, filter.classify)
                    }
                    withContext(Dispatchers.Main, VodBrowseUpdater(fragment, items, 2))
                } catch (e: Exception) {
                    withContext(Dispatchers.Main, ShowVodErrorCoroutine(fragment, e, 1))
                }
            }
            else -> try {
                val items = if (fragment.isLongNumericId(fragment.channelId)) {
                    fragment.provider.getMainPage(fragment.page, MainPageRequest(fragment.channelId, "")).items
                } else {
                    val filter = fragment.pagingState
                    fragment.provider.filterContent(fragment.channelId, fragment.page, fragment.pageSize, filter.genre, filter.country, filter.year, fragment.sortLabel, filter.classify)
                }
                withContext(Dispatchers.Main, VodBrowseUpdater(fragment, items, 3))
            } catch (ignored: Exception) {
                // For other indexes a failure shows no error; EventFetchBlock case 0 runs instead.
                withContext(Dispatchers.Main) { EventFetchBlock(0, fragment).execute() }
            }
        }
    }
}
