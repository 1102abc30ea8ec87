/*
 * Counts, for each Glide RequestManager, how many RecyclerViews are currently reported visible.
 * The manager's requests are paused or resumed when that count leaves or returns to zero. Both
 * maps use weak keys, so entries can disappear once their views or managers are no longer strongly
 * referenced.
 */
package app.channels

import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import java.util.Collections
import java.util.WeakHashMap

object RecyclerGlideTracker {
    // Number of visible RecyclerViews sharing each request manager
    private val refCounts = Collections.synchronizedMap(WeakHashMap<RequestManager, Int>())
    val lastVisible = Collections.synchronizedMap(WeakHashMap<RecyclerView, Boolean>())

    fun setRecyclerVisibility(recyclerView: RecyclerView, visible: Boolean) {
        val prev = lastVisible.put(recyclerView, visible)
        // Repeating the same state does nothing, so counts change only on real transitions. A
        // first call with false still goes on because prev is null, but the count stays at 0.
        if (prev == visible) return

        val manager = try {
            Glide.with(recyclerView)
        } catch (ignored: Exception) {
            return
        }
        synchronized(refCounts) {
            val count = refCounts[manager] ?: 0
            // The count is clamped at zero so that an extra hide cannot drive it negative.
            val newCount = if (visible) count + 1 else (count - 1).coerceAtLeast(0)
            refCounts[manager] = newCount
            try {
                // Requests are paused when the count goes from 0 to 1 and resumed when it goes
                // from 1 to 0; a change such as 1 to 2 does neither.
                if (newCount > 0 && count == 0) manager.pauseRequests()
                else if (newCount == 0 && count > 0) manager.resumeRequests()
            } catch (ignored: Exception) {
            }
        }
    }
}
