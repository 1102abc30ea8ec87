/*
 * One home row as plain data with optional callbacks. Only items and selectedFilterIndex are
 * mutable, and onFilter maps an index to a list of the same nullable item type.
 */
package com.telsara.app.ui.home

import com.telsara.app.providers.SearchResponse

data class HomeRow(val title: String,
                            var items: List<SearchResponse?>,
                            val onSeeMore: (() -> Unit)?,
                            val onItemClick: ((SearchResponse) -> Unit)? = null,
                            val filterLabels: List<String?>? = null,
                            var selectedFilterIndex: kotlin.Int = 0,
                            val onFilter: ((Int) -> List<SearchResponse?>)? = null,
                            val isLandscape: Boolean = false)
