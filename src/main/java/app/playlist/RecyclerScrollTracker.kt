package app.playlist

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Scroll listener that reports whether a RecyclerView is settling to [RecyclerAdapterCompat]
 * and resets that state once the RecyclerView is detached from its window.
 */
class RecyclerScrollTracker : RecyclerView.OnScrollListener(), View.OnAttachStateChangeListener {

    var attachedRecyclerView: RecyclerView? = null

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Follow the RecyclerView being scrolled so its detach can be observed.
        val current = attachedRecyclerView
        // The tracker follows one RecyclerView at a time. Moving the listener means detach reports
        // come only from the list scrolled most recently.
        if (current !== recyclerView) {
            current?.removeOnAttachStateChangeListener(this)
            attachedRecyclerView = recyclerView
            recyclerView.addOnAttachStateChangeListener(this)
        }

        // Only SETTLING counts as scrolling. DRAGGING and IDLE both report false.
        RecyclerAdapterCompat.setScrolling(recyclerView, newState == RecyclerView.SCROLL_STATE_SETTLING)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Checks whether any tracked list is still scrolling; the result is not used.
            RecyclerAdapterCompat.scrollingStates.values.any { it == true }
        }
    }

    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) {
        val rv = attachedRecyclerView
        if (rv != null) {
            rv.removeOnAttachStateChangeListener(this)
            attachedRecyclerView = null
            // A detached list can no longer report IDLE, so its scrolling state is cleared here.
            RecyclerAdapterCompat.setScrolling(rv, false)
            RecyclerAdapterCompat.scrollingStates.values.any { it == true }
        }
    }
}
