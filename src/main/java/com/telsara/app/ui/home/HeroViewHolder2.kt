/*
 * Hosts the hero ViewPager2 with its dot indicator and auto-scroll timer, all fed from the owning
 * HeroAdapter's items. bindPager builds the pager adapter and page callback the first time it sees
 * items and afterwards swaps items into the existing adapter, while refreshItems only rebinds
 * pages already created. The pending auto-scroll task is stored on HeroAdapter, so
 * scheduleAutoScroll cancels the old task before posting a new one, and the lifecycle observer set
 * up in init cancels it on pause and reposts it on resume while the row is attached.
 */
package com.telsara.app.ui.home

import android.content.ContextWrapper
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.telsara.app.R
import com.telsara.app.ui.CallbackDispatcher
import com.telsara.app.ui.OptionAdapter
import tasks.HeroAutoScrollTask

class HeroViewHolder2(
    val adapter: HeroAdapter,
    view: View
) : RecyclerView.ViewHolder(view) {
    val pager: ViewPager2 = view.findViewById(R.id.view_pager_hero)
    val dotsLayout: LinearLayout = view.findViewById(R.id.layout_hero_dots)
    /**
     * Stays null until bindPager first runs with items; whether it is set decides between the
     * build path and the refresh path.
     */
    var pagerAdapter: OptionAdapter? = null
    var pageCallback: CallbackDispatcher? = null
    var initialized = false

    init {
        // Walks the ContextWrapper chain until a LifecycleOwner is found; if none is found the
        // result is null, no observer is added and pause or resume leave the timer alone.
        val lifecycleOwner = view.context.let {
            var context = it
            while (context is ContextWrapper) {
                if (context is LifecycleOwner) break
                context = context.baseContext
            }
            context as? LifecycleOwner
        }
        // Resume goes through scheduleAutoScroll, which posts nothing when there are fewer than
        // two items.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                val adapter = adapter
                adapter.autoScrollTask?.let {
                    adapter.handler.removeCallbacks(it)
                }
                adapter.autoScrollTask = null
            } else if (event == Lifecycle.Event.ON_RESUME) {
                scheduleAutoScroll()
            }
        }
        // The observer is held only while the row is attached, so detached or discarded rows stop
        // following the lifecycle.
        lifecycleOwner?.let { owner ->
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    owner.lifecycle.addObserver(observer)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    owner.lifecycle.removeObserver(observer)
                }
            })
        }
    }

    fun bindPager() {
        val adapter = adapter
        // With no items nothing is built, so a later call with items still takes the build path.
        if (adapter.items.isEmpty()) return
        val currentAdapter = pagerAdapter
        if (currentAdapter != null) {
            // Adapter already exists: swap in the new items and refresh
            currentAdapter.items = adapter.items
            currentAdapter.notifyDataSetChanged()
            // Clamps the current page into the new range, e.g. page 6 with 4 items gives index 3.
            val currentIndex = pager.currentItem.coerceAtMost(adapter.items.size - 1).coerceAtLeast(0)
            updateDots(currentIndex)
            // Restarts the timer so the next run comes a full delay after the refresh.
            scheduleAutoScroll()
            return
        }

        if (adapter.items.isNotEmpty()) {
            // Latch: Fully initialize once with non-empty data
            pageCallback?.let { pager.unregisterOnPageChangeCallback(it) }
            pageCallback = null

            pagerAdapter = OptionAdapter(adapter, adapter.items, adapter.onItemSelected, this)
            pager.adapter = pagerAdapter

            // Keeps one page on each side of the current one built.
            pager.offscreenPageLimit = 1

            // Keep ViewPager2 and its inner RecyclerView from taking focus
            pager.isFocusable = false
            (pager.getChildAt(0) as? RecyclerView)?.isFocusable = false

            // A freshly set adapter starts on page 0, so the first dot is marked.
            updateDots(0)
            val callback = CallbackDispatcher(1, this)
            pager.registerOnPageChangeCallback(callback)
            pageCallback = callback
            scheduleAutoScroll()
        }
    }

    fun refreshItems() {
        // The pager adapter is not notified; only pages the inner RecyclerView has already created
        // are rebound below.
        pagerAdapter?.items = adapter.items
        // Rebind the pages already created inside the pager
        val child = pager.getChildAt(0) as? RecyclerView
        if (child != null) {
            for (i in adapter.items.indices) {
                // Positions without a created holder give null and are skipped, as are holders of
                // another type.
                val vh = child.findViewHolderForAdapterPosition(i) as? HeroViewHolder
                vh?.bind(adapter.items[i])
            }
        }
    }

    fun scheduleAutoScroll() {
        val adapter = adapter
        // The task field lives on the adapter, so cancelling first keeps a single task pending
        // even when more than one holder schedules.
        adapter.autoScrollTask?.let { adapter.handler.removeCallbacks(it) }
        adapter.autoScrollTask = null
        // With 0 or 1 items the field stays cleared and nothing is posted.
        if (adapter.items.size <= 1) return
        val task = HeroAutoScrollTask(4, this, adapter, false)
        adapter.autoScrollTask = task
        // Runs on the main looper after 8000 ms unless removed first.
        adapter.handler.postDelayed(task, adapter.autoScrollDelayMs)
    }

    fun updateDots(index: Int) {
        val adapter = adapter
        // At most 5 dots are used, e.g. 8 items show dots 0 to 4, and index 6 then marks no dot
        // active.
        val maxDots = Math.min(adapter.items.size, 5)
        val layout = dotsLayout
        if (adapter.items.size <= 1) {
            layout.visibility = View.GONE
            return
        }
        layout.visibility = View.VISIBLE
        // Only dot views already in the layout are used; none are created, so a layout with fewer
        // children shows fewer dots.
        val childCount = layout.childCount
        for (i in 0 until childCount) {
            val dot = layout.getChildAt(i)
            if (i < maxDots) {
                dot.visibility = View.VISIBLE
                dot.setBackgroundResource(if (i == index) R.drawable.bg_indicator_dot_active else R.drawable.bg_indicator_dot_inactive)
            } else {
                dot.visibility = View.GONE
            }
        }
    }
}
