package com.telsara.app.ui.home

import androidx.recyclerview.widget.DiffUtil

/**
 * Diff of two home row lists for HomeAdapter.setRows. A row keeps its identity by title (the
 * banner rows use reserved titles), and is rebound when any of its fields changed.
 */
class HomeRowDiffCallback(
    private val oldRows: List<HomeRow>,
    private val newRows: List<HomeRow>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldRows.size

    override fun getNewListSize(): Int = newRows.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldRows[oldItemPosition].title == newRows[newItemPosition].title

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldRows[oldItemPosition] == newRows[newItemPosition]
}
