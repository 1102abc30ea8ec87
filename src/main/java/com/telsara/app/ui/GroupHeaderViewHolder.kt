/*
 * Sends the edits of a search field to one of three screens, picked by [actionType], with [owner]
 * cast to that screen's type, so a wrong owner makes the cast throw. Values 0 and 1 act in
 * afterTextChanged, once an edit is done, and any other value acts in onTextChanged on every
 * change. For 1 the channel data lives in parallel lists that must stay aligned by index: a
 * filtered set is rebuilt from the master lists, or the master lists are brought back, and the
 * channel list is then redrawn.
 */
package com.telsara.app.ui

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.content.ContextCompat
import com.telsara.app.R
import com.telsara.app.ui.movies.MovieDetailsFragment

// Search-field watcher; [actionType] selects which screen's search it drives
class GroupHeaderViewHolder(val actionType: Int, val owner: Any) :
    TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        when (actionType) {
            0 -> {
                val f = owner as CategoriesFragment
                // A null or all-space edit becomes the empty query, so it hides the clear button
                // just as clearing the field does.
                f.searchQuery = editable?.toString()?.trim() ?: ""
                f.btnClearSearch?.visibility =
                    if (f.searchQuery.isEmpty()) View.GONE else View.VISIBLE
                f.applySearchFilter()
            }
            1 -> {
                val f = owner as LocalPlayerActivity
                val query = editable?.toString()?.trim() ?: ""
                if (query.isNotEmpty()) {
                    f.btnClearSearch?.visibility = View.VISIBLE
                    f.searchDivider?.setBackgroundColor(
                        ContextCompat.getColor(
                            f,
                            R.color.secondary,
                        ),
                    )
                    f.isSearchActive = true
                    val lower = query.lowercase()
                    // Each name keeps its position in the master list through the filter, for the
                    // lookups below. With names [News, Sport, World] and the query "or", the
                    // matches are (1, Sport) and (2, World).
                    val matchedIndices =
                        f.allChannelNames.mapIndexed { index, name -> index to name }
                            .filter { it.second.lowercase().contains(lower) }
                    // Every filtered list is mapped from the same matched indices, so position i
                    // in each of them is the same channel as channelNames[i]. getOrElse puts in a
                    // blank, -1, an empty list or null where a master list is shorter than the
                    // names.
                    f.channelUrls = matchedIndices.map { f.allChannelUrls.getOrElse(it.first) { "" } }
                    f.channelNames = matchedIndices.map { it.second }
                    f.channelLogos = matchedIndices.map { f.allChannelLogos.getOrElse(it.first) { "" } }
                    f.channelIds = matchedIndices.map { f.allChannelIds.getOrElse(it.first) { -1 } }
                    f.channelServerLists = matchedIndices.map {
                        f.allChannelServerLists.getOrElse(it.first) { emptyList() }
                    }
                    f.channelServerLabels = matchedIndices.map {
                        f.allChannelServerLabels.getOrElse(it.first) { emptyList() }
                    }
                    f.channelHeaders = matchedIndices.map {
                        f.allChannelHeaders.getOrElse(it.first) { emptyList() }
                    }
                    f.channelDrmKeyIds = matchedIndices.map {
                        f.allChannelDrmKeyIds.getOrElse(it.first) { null }
                    }
                    f.channelDrmKids = matchedIndices.map {
                        f.allChannelDrmKids.getOrElse(it.first) { null }
                    }
                    f.channelDrmKeys = matchedIndices.map {
                        f.allChannelDrmKeys.getOrElse(it.first) { null }
                    }
                    f.channelDrmTypes = matchedIndices.map {
                        f.allChannelDrmTypes.getOrElse(it.first) { null }
                    }
                    f.channelDrmLicenseUrls = matchedIndices.map {
                        f.allChannelDrmLicenseUrls.getOrElse(it.first) { null }
                    }
                } else {
                    f.btnClearSearch?.visibility = View.GONE
                    f.searchDivider?.setBackgroundColor(Color.parseColor("#2A2A2A"))
                    f.isSearchActive = false
                    // This branch runs for an empty or all-space query and puts back the
                    // unfiltered channel data.
                    f.restoreMasterLists()
                }
                // Runs after both branches, so the list is redrawn after filtering and after
                // restoring.
                f.setupChannelList()
            }
            else -> {}
        }
    }

    override fun onTextChanged(char: CharSequence?, start: Int, before: Int, count: Int) {
        when (actionType) {
            0, 1 -> {}
            else -> {
                // Reached for any actionType other than 0 or 1. Unlike case 0, the text is not
                // trimmed, and the episode filter runs on every change.
                val f = owner as MovieDetailsFragment
                f.episodeSearchQuery = char.toString()
                f.filterEpisodes()
            }
        }
    }

    /**
     * Nothing is done before a change, whatever the actionType.
     */
    override fun beforeTextChanged(char: CharSequence?, start: Int, count: Int, after: Int) {
        when (actionType) {
            0 -> {}
            1 -> {}
            else -> {}
        }
    }

    private fun discardEditable(editable: Editable?) {}
    private fun ignoreTextEdit(start: Int, before: Int, count: Int, sequence: CharSequence?) {}
    private fun ignoreCountChange(start: Int, before: Int, count: Int, sequence: CharSequence?) {}
    private fun ignoreSpanChange(start: Int, before: Int, count: Int, sequence: CharSequence?) {}
    private fun ignoreSelectionChange(start: Int, before: Int, count: Int, sequence: CharSequence?) {}
    private fun ignoreLengthChange(start: Int, before: Int, count: Int, sequence: CharSequence?) {}
}
