/*
 * Runs one of four click actions chosen by actionType, casting the three untyped constructor
 * values to the types that action expects, so a mismatched pairing fails with a ClassCastException
 * when clicked. Cases 0 and 2 move a list adapter's single selection, redraw the old and new rows
 * and invoke the adapter's callback. Case 1 starts a subtitle load from a typed URL, and any other
 * value saves dialog preferences and dismisses the dialog.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.vod.FilterChipAdapter
import app.vod.FilterHolder
import com.google.android.material.checkbox.MaterialCheckBox
import com.telsara.app.model.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Click listener shared by several screens; [actionType] selects the action.
 */
class ClickActionListener(
    private val context: Any?,
    private val viewHolder: Any?,
    private val data: Any?,
    private val actionType: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (actionType) {
            0 -> {
                val adapter = context as LeagueAdapter
                val holder = viewHolder as LeagueViewHolder
                val header = data as Event.LeagueHeader
                // The old index is kept before it is overwritten so both the old and new rows
                // redraw; reselecting the same row notifies it twice.
                val previous = adapter.selectedIndex
                adapter.selectedIndex = holder.adapterPosition
                adapter.notifyItemChanged(previous)
                adapter.notifyItemChanged(adapter.selectedIndex)
                adapter.listener.invoke(header.league)
            }
            1 -> {
                val input = context as EditText?
                val activity = viewHolder as VodPlayerActivity
                val dialog = data as Dialog
                // A null field or whitespace-only text becomes empty, so both show the toast below
                // and the dialog stays open.
                val url = input?.text?.toString()?.trim() ?: ""
                if (url.isBlank()) {
                    Toast.makeText(activity, "Please enter a subtitle URL or select a local file", Toast.LENGTH_SHORT).show()
                } else {
                    // The index and media URL are read on the main thread before the IO coroutine
                    // starts; with no media URL nothing loads, but the dialog still closes.
                    val subtitleIndex = activity.subtitleIndex
                    val mediaUrl = activity.currentMediaUrl()
                    if (mediaUrl != null) {
                        activity.lifecycleScope.launch(Dispatchers.IO) {
                            activity.loadSubtitleFromUrl(mediaUrl, url, subtitleIndex)
                        }
                    }
                    dialog.dismiss()
                }
            }
            2 -> {
                val adapter = context as FilterChipAdapter
                val value = viewHolder as String
                val holder = data as FilterHolder
                if (adapter.selectedValue != value) {
                    // This is -1 when no item holds the current value, such as when nothing is
                    // selected yet, so only the clicked row is refreshed.
                    val previous = adapter.items.indexOfFirst { it.second == adapter.selectedValue }
                    adapter.selectedValue = value
                    if (previous != -1) {
                        adapter.notifyItemChanged(previous)
                    }
                    adapter.notifyItemChanged(holder.bindingAdapterPosition)
                    adapter.onSelected.invoke(value)
                    return
                }
                // Clicking the chip that is already selected only keeps its radio button checked.
                holder.radioButton.isChecked = true
            }
            else -> {
                val box = context as MaterialCheckBox?
                val preferences = viewHolder as SharedPreferences
                val dialog = data as AlertDialog
                // A null checkbox counts as unchecked.
                val neverShow = box?.isChecked ?: false
                preferences.edit().putLong("telegram_dialog_last_shown", System.currentTimeMillis())
                    .putBoolean("telegram_dialog_never_show", neverShow).apply()
                dialog.dismiss()
            }
        }
    }
}
