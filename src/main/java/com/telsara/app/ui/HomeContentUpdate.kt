package com.telsara.app.ui

import android.view.View
import app.channels.NetworkHelper
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.home.HomeFragment
import com.telsara.app.ui.home.HomeRow

/*
 * The main-thread end of HomeRowsLoader, moved here from ContentUpdateCoroutine.kt, whose
 * updateSearchResults was written for another SearchFragment (items, searchChannels, resultCache)
 * and keeps that file out of the build.
 */
fun updateHomeContent(
    fragment: HomeFragment,
    combinedRows: List<HomeRow>,
    latestChannels: List<SearchResponse>?,
    latestMovies: List<SearchResponse>?,
    view: View?
) {
    // Results for a detached fragment are dropped.
    if (!fragment.isAdded) return
    
    fragment.skeletonLayout.hide()
    fragment.homeAdapter.setRows(combinedRows)
    
    if (latestChannels != null) {
        fragment.heroAdapter.setItems(latestChannels)
    }
    if (latestMovies != null) {
        fragment.heroAdapter.setItems(latestMovies)
    }
    
    // If no rows are left, the empty-result error state is shown instead of a blank page.
    if (fragment.homeAdapter.rows.isEmpty()) {
        val error = NetworkHelper.classifyError(fragment.requireContext(), isApiFailure = true)
        NetworkHelper.showErrorState(fragment.requireContext(), view, error)
    }
}
