/*
 * Reports each scroll state change of a recycler view to RecyclerGlideTracker, marking the view as
 * flinging while it settles. It also watches the view's attachment, so a detached view is reported
 * as not flinging and then released.
 */
package app.channels

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Tracks scroll state per recycler view.
 * Removes its OnAttachStateChangeListener when the tracked view detaches.
 */
class RecyclerScrollListener : RecyclerView.OnScrollListener(), View.OnAttachStateChangeListener {

    private var recyclerView: RecyclerView? = null

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Only one view is tracked at a time; switching views moves the attach listener so the old
        // view no longer calls back here.
        if (this.recyclerView !== recyclerView) {
            this.recyclerView?.removeOnAttachStateChangeListener(this)
            this.recyclerView = recyclerView
            recyclerView.addOnAttachStateChangeListener(this)
        }
        val isFlinging = newState == RecyclerView.SCROLL_STATE_SETTLING
        RecyclerGlideTracker.setRecyclerVisibility(recyclerView, isFlinging)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            RecyclerGlideTracker.lastVisible.values.any { it == true }
        }
    }

    override fun onViewAttachedToWindow(v: View) {
        // No-op — tracked recyclerView is managed in onScrollStateChanged
    }

    override fun onViewDetachedFromWindow(v: View) {
        // Returns early if no view has scrolled yet or the view was already released, so a
        // repeated detach does nothing.
        val rv = recyclerView ?: return
        rv.removeOnAttachStateChangeListener(this)
        recyclerView = null
        RecyclerGlideTracker.setRecyclerVisibility(rv, false)
        RecyclerGlideTracker.lastVisible.values.any { it == true }
    }
}
