package com.telsara.app.ui

import com.telsara.app.data.local.db.AppDatabase

suspend fun collectFavorites(fragment: VodBrowseFragment) {
    val context = fragment.requireContext()
    val flow = AppDatabase.getDatabase(context).getFavoriteDao().observeAll()
    val collector = MoviesUpdateCollector(0, fragment)
    // Suspends for as long as the flow emits; each favorites list goes to the collector, created
    // with index 0.
    flow.collect(collector)
}
