package com.telsara.app.ui

import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.chip.Chip
import com.telsara.app.ui.home.HeroViewHolder2
import com.telsara.app.ui.movies.DiscoverHostFragment
import java.util.ConcurrentModificationException

/**
 * mode picks both the cast of target and which events are handled: 0, 1 and 2 only react to page
 * selection, 3 to selection and scroll-state changes, and 4 forwards all three events. Mode 3 is
 * ViewPager2's own fragment lifecycle enforcer and stands in CallbackDispatcherLibraryParts, as does
 * mode 0 (see onPageSelected).
 */
class CallbackDispatcher(
    private val mode: Int,
    private val target: Any,
) : ViewPager2.OnPageChangeCallback() {

    // Mode 4 fans every event out to the callbacks held in the list.
    constructor() : this(4, java.util.ArrayList<Any>(3))

    override fun onPageScrollStateChanged(state: Int) {
        when (mode) {
            // Scroll-state changes reach target only in modes 3 and 4; other modes ignore them.
            // Mode 3 is in CallbackDispatcherLibraryParts.kt.
            4 -> try {
                val callbacks = target as java.util.ArrayList<*>
                // The list's own iterator is used, so a change made by a callback surfaces here.
                for (callback in callbacks) {
                    (callback as ViewPager2.OnPageChangeCallback).onPageScrollStateChanged(state)
                }
            } catch (e: ConcurrentModificationException) {
                // Any ConcurrentModificationException during the loop is rethrown as
                // IllegalStateException, keeping the cause.
                throw IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e)
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        when (mode) {
            4 -> try {
                val callbacks = target as java.util.ArrayList<*>
                for (callback in callbacks) {
                    (callback as ViewPager2.OnPageChangeCallback).onPageScrolled(position, positionOffset, positionOffsetPixels)
                }
            } catch (e: ConcurrentModificationException) {
                throw IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e)
            }
        }
    }

    override fun onPageSelected(position: Int) {
        when (mode) {
            // Mode 0 (the shorts pager's page switch, for the other version of
            // ShortsPlayerActivity that pages through resolved episodes) stands in
            // CallbackDispatcherLibraryParts.kt: this ShortsPlayerActivity switches pages in its
            // own onPageSelected, has no pendingInitialSwitch, and nothing builds mode 0.
            0 -> Unit
            1 -> (target as HeroViewHolder2).updateDots(position)
            2 -> {
                val host = target as DiscoverHostFragment
                val chipGroup = host.chipGroup
                val chip = chipGroup.getChildAt(position) as? Chip
                // A missing child or a non-Chip at that index is skipped; an already checked chip
                // is not set again.
                if (chip != null && !chip.isChecked) {
                    chip.isChecked = true
                }
            }
            else -> try {
                val callbacks = target as java.util.ArrayList<*>
                for (callback in callbacks) {
                    (callback as ViewPager2.OnPageChangeCallback).onPageSelected(position)
                }
            } catch (e: ConcurrentModificationException) {
                throw IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e)
            }
        }
    }
}
