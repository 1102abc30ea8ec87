package com.telsara.app.ui

import com.telsara.app.providers.SearchResponse

/**
 * A card click of app.vod.MoviesAdapter: it gets the clicked item; what it returns is not used.
 * The screens pass their single-argument callback classes (DatabaseAction,
 * DownloadActionFunction, ...).
 */
typealias ClickCallback = (SearchResponse) -> Any?
