/*
 * Suspend block run for a VOD search result. Kind 0 looks up the saved watch position and shows
 * details. Other kinds toggle the favorite and push the new set of favorite ids to the screen.
 * Repository calls run on the caller's dispatcher, and only the UI step switches to
 * Dispatchers.Main.
 */
package com.telsara.app.ui

import com.telsara.app.providers.SearchResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VodSearchLoader(
    private val fragment: VodBrowseFragment,
    private val response: SearchResponse,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        when (this.kind) {
            0 -> {
                // The position stored for the result's url is passed unchanged to
                // ShowDetailsCoroutine with mode 0.
                val lastPos = fragment.repository.getWatchHistory(response.url)
                withContext(Dispatchers.Main, ShowDetailsCoroutine(fragment, response, lastPos, 0))
            }
            else -> {
                // Toggle the favorite state, then hand the refreshed set of favorite ids to the UI.
                val repo = fragment.repository
                if (repo.isFavorite(response.url)) {
                    repo.removeFavorite(response.url)
                } else {
                    repo.addFavorite(
                        response.url,
                        response.title,
                        response.posterUrl,
                        response.type,
                        response.providerName
                    )
                }
                // The id set is rebuilt from every stored favorite rather than patched, so it
                // matches the repository; toSet collapses duplicate ids.
                val favIds = repo.getAllFavorites().map { it.contentId }.toSet()
                // HomeItemsUpdater gets mode 1 and runs on the main thread, because it updates the
                // views.
                withContext(Dispatchers.Main, HomeItemsUpdater(fragment, favIds, 1))
            }
        }
    }
}
