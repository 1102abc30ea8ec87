package com.telsara.app.ui

import androidx.viewpager2.widget.ViewPager2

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
