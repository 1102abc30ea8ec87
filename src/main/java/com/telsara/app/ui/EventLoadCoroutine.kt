package com.telsara.app.ui

import android.app.Dialog
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.live.MatchParser
import com.telsara.app.model.Event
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
    val allChannels = withContext(Dispatchers.IO) { MatchParser.getChannelIndex(event.matchUrl ?: "", event.team1?.name, kickoff, event.team2?.name) }
    // The result is applied on the main thread.
    withContext(Dispatchers.Main) { matchListUpdateCoroutine(fragment, dialog, progressBar, allChannels, titleText, slotsRecycler, errorMsg) }
}
