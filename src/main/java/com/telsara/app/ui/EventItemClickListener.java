/*
 * Routes a click on an event row to one of the adapter's click handlers, chosen by the action code
 * given at construction. Codes 0 and 1 use the adapter's secondary and tertiary handlers, and fall
 * back to its primary handler when those are null. Any other code goes straight to the primary
 * handler. The handler fields are read from the adapter at click time, so changes made to the
 * adapter after construction still take effect.
 */
package com.telsara.app.ui;

import android.view.View;

import com.telsara.app.model.Event;

public final class EventItemClickListener implements View.OnClickListener {
    public final int action;
    public final EventsAdapter adapter;
    public final Event.EventItem item;

    public EventItemClickListener(EventsAdapter eventsAdapter, Event.EventItem eventItem, int action) {
        this.action = action;
        this.adapter = eventsAdapter;
        this.item = eventItem;
    }

    @Override
    public final void onClick(View view) {
        // The primary handler is invoked without a null check, so every path that falls back to it
        // needs it to be set.
        switch (this.action) {
            case 0:
                EventsAdapter eventsAdapter = this.adapter;
                EventClickHandler eventClickHandler = eventsAdapter.secondaryClickHandler;
                Event.EventItem eventItem = this.item;
                if (eventClickHandler != null) {
                    eventClickHandler.invoke(eventItem);
                    return;
                } else {
                    eventsAdapter.primaryClickHandler.invoke(eventItem);
                    return;
                }
            case 1:
                EventsAdapter eventsAdapter2 = this.adapter;
                EventClickHandler eventClickHandler2 = eventsAdapter2.tertiaryClickHandler;
                Event.EventItem eventItem2 = this.item;
                if (eventClickHandler2 != null) {
                    eventClickHandler2.invoke(eventItem2);
                    return;
                } else {
                    eventsAdapter2.primaryClickHandler.invoke(eventItem2);
                    return;
                }
            default:
                this.adapter.primaryClickHandler.invoke(this.item);
                return;
        }
    }
}
