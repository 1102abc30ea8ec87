package com.telsara.app.ui

import androidx.recyclerview.widget.DiffUtil
import com.telsara.app.providers.Episode

/**
 * Diffs the episode lists of the shorts episode sheet (kind 0) and the download episode picker
 * (kind 2). An episode is the same item when it points at the same data; its contents are the same
 * when season and episode numbers match too.
 */
class DiffItemCallback(val kind: Int) : DiffUtil.ItemCallback<Episode>() {
    override fun areItemsTheSame(oldItem: Episode, newItem: Episode): Boolean =
        oldItem.data == newItem.data

    override fun areContentsTheSame(oldItem: Episode, newItem: Episode): Boolean =
        oldItem == newItem
}
