package com.telsara.app.ui

import com.telsara.app.data.local.db.AppDatabase

suspend fun collectFavorites(fragment: VodBrowseFragment) {
    val context = fragment.requireContext()
    // The downloads DAO (getFavoriteDao) gives the content ids of the completed downloads.
    val flow = AppDatabase.getDatabase(context).getFavoriteDao().observeDownloads()
    val collector = MoviesUpdateCollector(0, fragment)
    // Suspends for as long as the flow emits; each id list goes to the collector, created with
    // index 0.
    flow.collect(collector)
}
