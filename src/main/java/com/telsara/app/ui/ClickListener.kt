/*
 * Routes one click to the handler chosen by kind, casting target and argument to the types that
 * branch expects. Most branches pass the argument to a callback or method on the target adapter,
 * fragment or activity. Others build a dialog, launch a picker or close the app. Branch 13 keeps
 * the selection state of a SelectableOptionAdapter: it toggles ids in multi-select mode and moves
 * the single selected id otherwise. If a kind's target and argument do not match its casts, a
 * ClassCastException is thrown at click time, not at construction.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.SplashActivity
import com.telsara.app.model.Category
import com.telsara.app.model.Channel
import com.telsara.app.model.MatchChannel
import com.telsara.app.providers.Episode
import com.telsara.app.providers.SearchResponse
import app.data.download.DatabaseAction
import app.downloads.ui.DownloadListAdapter
import app.downloads.ui.EpisodePickAdapter
import app.downloads.ui.SelectableOption
import app.downloads.ui.SelectableOptionAdapter
import app.downloads.ui.SelectableOptionViewHolder
import app.downloads.ui.SeriesHeader
import app.vod.CategoryChip
import app.vod.MovieDetailsCallback

/**
 * Shared View.OnClickListener for several screens.
 * Dispatches to the click body selected by [kind].
 */
class ClickListener(
    private val kind: Int,
    private val target: Any,
    private val argument: Any,
) : android.view.View.OnClickListener {
    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: android.view.View) {
        // Kinds 0 to 15 have their own branches. Every other value, negative ones included,
        // reaches the else branch, which closes the app.
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val cat = argument as Category
                (target as CategoryAdapter).onCategorySelected(cat)
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val ch = argument as Channel
                (target as ContentAdapter).listener(ch)
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val item = argument as Channel
                (target as ChannelRowAdapter).onChannelClicked(item)
            }
            3 -> {
                val dialog = target as AlertDialog
                val activity = argument as LocalPlayerActivity
                // The dialog, the activity and the clicked view all go to LocalPlayerActivity's
                // static handler.
                LocalPlayerActivity.exitAfterSecurityBlock(dialog, activity, v)
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                val match = argument as MatchChannel
                ((target as MatchListAdapter).onClick as ((MatchChannel) -> Unit)?)?.invoke(match)
            }
            5 -> {
                @Suppress("UNCHECKED_CAST")
                val et = argument as EditText
                val searchCallback = target as SearchFragment
                // Posting puts the runnable on the view's message queue, so it runs after this
                // click returns rather than inside it.
                et.post(SearchFocusRunnable(et, searchCallback))
            }
            6 -> {
                val settingsFragment = target as SettingsFragment
                @Suppress("UNCHECKED_CAST")
                val titleTv = argument as android.widget.TextView
                val focusManager = DatabaseAction(5, titleTv)
                val concurrentLabels = arrayOf<CharSequence>("1", "2", "3", "4")
                val ctx = settingsFragment.requireContext()
                val prefs = ctx.applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE)
                // The stored limit counts from 1 but the dialog index counts from 0. The default 2
                // becomes index 1 (label "2"), and a stored 9 becomes 8, which is clamped to 3.
                val currentLimit = (prefs.getInt("max_concurrent_downloads", 2) - 1).coerceIn(0, 3)
                val context = settingsFragment.requireContext()
                androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogTheme)
                    .setTitle(R.string.setting_max_simultaneous_downloads)
                    .setSingleChoiceItems(concurrentLabels, currentLimit, MaxDownloadsChoiceListener(settingsFragment, focusManager))
                    .show()
            }
            7 -> {
                val shortsEpisodeAdapter = target as ShortsEpisodeAdapter
                @Suppress("UNCHECKED_CAST")
                val h = argument as RecyclerView.ViewHolder
                // The position is read at click time, so it follows any moves made since the
                // holder was bound.
                shortsEpisodeAdapter.onEpisodeClick(h.bindingAdapterPosition)
            }
            8 -> {
                (target as VodPlayerActivity).searchEditText = argument as EditText
                (target as VodPlayerActivity).activityResultLauncher.launch("*/*")
            }
            // The external subtitle is removed before the dialog is dismissed.
            9 -> { (target as VodPlayerActivity).removeExternalSubtitle(); (argument as Dialog).dismiss() }
            10 -> {
                val onClickCallback = (target as OptionAdapter).onItemClick
                @Suppress("UNCHECKED_CAST")
                val switchLang = argument as SearchResponse
                onClickCallback.invoke(switchLang)
            }
            11 -> {
                val downloadListAdapter = target as DownloadListAdapter
                @Suppress("UNCHECKED_CAST")
                val groupedItem = argument as SeriesHeader
                downloadListAdapter.onGroupToggle(groupedItem.seriesId)
            }
            12 -> {
                val seasonSelectionCallback = target as EpisodePickAdapter
                @Suppress("UNCHECKED_CAST")
                val moreInfoDialog = argument as Episode
                seasonSelectionCallback.stateStore(moreInfoDialog)
            }
            13 -> {
                @Suppress("UNCHECKED_CAST")
                val vh = target as SelectableOptionViewHolder
                @Suppress("UNCHECKED_CAST")
                val streamTypeCallback = argument as SelectableOptionAdapter
                val pos = vh.bindingAdapterPosition
                // A holder that no longer has an adapter position reports NO_POSITION, and the
                // click is then ignored instead of indexing the list.
                if (pos == RecyclerView.NO_POSITION) return
                val item = streamTypeCallback.currentList[pos]
                val id = item.id
                val callback = streamTypeCallback.onClick
                val current = streamTypeCallback.currentList
                val ids = streamTypeCallback.selectedIds
                if (streamTypeCallback.multiSelect) {
                    val index = current.indexOfFirst { it.id == id }
                    if (index < 0) return
                    // Id 0 excludes every other id; an empty selection falls back to 0
                    when {
                        // Clicking 0 with {4, 7} selected clears the set to {0}. Clicking 0 with
                        // {0, 4} drops 0 and leaves {4}.
                        id == 0 -> {
                            if (ids.contains(0)) {
                                // 0 stays when it is the only selected id
                                if (ids.size == 1) return
                                ids.remove(0)
                            } else {
                                ids.clear()
                                ids.add(0)
                            }
                        }
                        // Removing the last id puts 0 back: with {4} selected, clicking 4 gives
                        // {0}.
                        ids.contains(id) -> {
                            ids.remove(id)
                            if (ids.isEmpty()) ids.add(0)
                        }
                        else -> {
                            // Adding any other id drops 0: with {0} selected, clicking 4 gives
                            // {4}.
                            ids.add(id)
                            ids.remove(0)
                        }
                    }
                    // The whole list is redrawn, because one click can change the selected flag of
                    // many rows.
                    streamTypeCallback.notifyDataSetChanged()
                    val newStreamType = streamTypeCallback.currentList[index]
                    // The callback gets the clicked item with selected taken from the new ids, so
                    // it learns whether the click turned the id on or off.
                    callback?.invoke(newStreamType.copy(selected = ids.contains(id)))
                } else {
                    val oldSelectedId = streamTypeCallback.selectedId
                    // Clicking the option that is already selected changes nothing and fires no
                    // callback.
                    if (id == oldSelectedId) return
                    streamTypeCallback.selectedId = id
                    val oldIndex = current.indexOfFirst { it.id == oldSelectedId }
                    // Only the old and new rows are redrawn, with the "sel" payload. A row whose
                    // id is not in the list is skipped.
                    if (oldIndex >= 0) streamTypeCallback.notifyItemChanged(oldIndex, "sel")
                    val newIndex = current.indexOfFirst { it.id == id }
                    if (newIndex >= 0) streamTypeCallback.notifyItemChanged(newIndex, "sel")
                    val findSelected = streamTypeCallback.findSelected()
                    // The callback runs only when findSelected returns an item.
                    if (findSelected != null) callback?.invoke(findSelected)
                }
            }
            14 -> {
                @Suppress("UNCHECKED_CAST")
                val response = argument as SearchResponse
                ((target as ContentAdapter).listener as MovieDetailsCallback).invoke(response)
            }
            15 -> {
                @Suppress("UNCHECKED_CAST")
                val category = argument as CategoryChip
                ((target as MatchListAdapter).onClick as ((CategoryChip) -> Unit)?)?.invoke(category)
            }
            else -> {
                val dialog = target as AlertDialog
                val activity = argument as SplashActivity
                dialog.dismiss()
                // finishAffinity finishes this activity and the activities below it in the task
                // that share its affinity.
                activity.finishAffinity()
            }
        }
    }
}
