package com.telsara.app.ui

import com.telsara.app.model.Event

class EventClickHandler(private val fragment: EventsFragment, private val type: Int) : (Event.EventItem) -> Unit {
    override fun invoke(eventItem: Event.EventItem): Unit {
        // Every type value opens the match dialog, so type only tells instances apart.
        if (type == 0) {
            fragment.showMatchDialog(eventItem)
        } else if (type == 1) {
            fragment.showMatchDialog(eventItem)
        } else {
            fragment.showMatchDialog(eventItem)
        }
    }
}
