package com.telsara.app.ui

import androidx.viewpager2.widget.ViewPager2
import com.telsara.app.util.AnalyticsHelper

/**
 * Mode 3 of [CallbackDispatcher]: ViewPager2's FragmentStateAdapter updates its fragments' max
 * lifecycle on page selection and on scroll-state changes. It calls a package-private member of
 * that library, so it stays out of the build; nothing in the app builds CallbackDispatcher with
 * mode 3.
 */
class CallbackDispatcherLibraryParts(
    private val target: Any,
) : ViewPager2.OnPageChangeCallback() {

    override fun onPageScrollStateChanged(state: Int) {
        (target as q1.e_2).b(false)
    }

    override fun onPageSelected(position: Int) {
        (target as q1.e_2).b(false)
    }
}

/**
 * Mode 0 of [CallbackDispatcher]: the shorts pager's page switch, written for another version of
 * ShortsPlayerActivity (one that resolves each episode's links when its page is selected, through
 * ShortsPageSwitchAction and ShortsPlaybackCoroutine). The ShortsPlayerActivity in the tree plays a
 * list of stream URLs and switches pages in its own onPageSelected; it has no
 * pendingInitialSwitch, and nothing builds CallbackDispatcher with mode 0, so this stays out of
 * the build. currentPageIndex is that activity's currentIndex.
 */
class CallbackDispatcherShortsParts(
    private val target: Any,
) : ViewPager2.OnPageChangeCallback() {

    override fun onPageSelected(position: Int) {
        val activity = target as ShortsPlayerActivity
        val prevPage = activity.currentIndex
        val doSwitch = ShortsPageSwitchAction(activity, position, prevPage)
        // Only the first selection after pendingInitialSwitch is set switches at once;
        // every later one clears the playing flag and hands the switch to showInterstitial
        // instead of running it here.
        if (activity.pendingInitialSwitch) {
            activity.pendingInitialSwitch = false
            doSwitch.invoke()
        } else {
            AnalyticsHelper.setVideoPlaying(false)
            AnalyticsHelper.showInterstitial(activity) { doSwitch.invoke() }
        }
    }
}
