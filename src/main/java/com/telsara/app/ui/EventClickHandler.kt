package com.telsara.app.ui

import com.telsara.app.model.Event

class EventClickHandler(private val fragment: EventsFragment, private val type: Int) : (Event.EventItem) -> Unit {
    override fun invoke(eventItem: Event.EventItem): Unit {
        // Every type value calls onEventItemSelected, so type only tells instances apart.
        if (type == 0) {
            fragment.onEventItemSelected(eventItem)
        } else if (type == 1) {
            fragment.onEventItemSelected(eventItem)
        } else {
            fragment.onEventItemSelected(eventItem)
        }
    }
}
