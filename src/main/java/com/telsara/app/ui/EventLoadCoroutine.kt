package com.telsara.app.ui

import android.app.Dialog
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.live.ChannelResolver
import com.telsara.app.model.Event
import com.telsara.app.model.MatchChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadEventChannels(
        event: Event.EventItem,
        fragment: EventsFragment,
        dialog: Dialog,
        progressBar: ProgressBar,
        titleText: TextView,
        slotsRecycler: RecyclerView,
        errorMsg: String?
) {
    // startTime is in seconds, for example 90 becomes 90000 ms; a missing startTime gives a null
    // kickoff.
    val kickoff: Long? = event.startTime?.toLong()?.let { sec -> sec * 1000 }
    // Parsing runs on IO; a missing matchUrl is passed as an empty string.
    val allChannels = withContext(Dispatchers.IO) { ChannelResolver.resolveChannels(event.matchUrl ?: "", event.team1?.name, kickoff, event.team2?.name) }
    // The result is applied on the main thread.
    withContext(Dispatchers.Main) { matchListUpdateCoroutine(fragment, dialog, progressBar, allChannels, titleText, slotsRecycler, errorMsg) }
}

/**
 * Fills the match dialog once its channels are resolved: the progress bar goes, and the list shows
 * the channels or, when there are none, the dialog's "no channels" text. Nothing happens once the
 * fragment is detached or the dialog closed.
 */
fun matchListUpdateCoroutine(
        fragment: EventsFragment,
        dialog: Dialog,
        progressBar: ProgressBar,
        channels: List<MatchChannel>,
        emptyText: TextView,
        slotsRecycler: RecyclerView,
        errorMsg: String?
) {
    if (!fragment.isAdded || !dialog.isShowing) return
    progressBar.visibility = View.GONE
    if (channels.isEmpty()) {
        emptyText.visibility = View.VISIBLE
    } else {
        emptyText.visibility = View.GONE
        slotsRecycler.adapter = MatchListAdapter(channels, ChannelMatchClickHandler(fragment, dialog, 0))
    }
}
