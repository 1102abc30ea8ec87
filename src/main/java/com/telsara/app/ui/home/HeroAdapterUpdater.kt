/*
 * Copies non-null favorite URLs into the hero adapter's selected keys while the fragment is added.
 */
package com.telsara.app.ui.home

suspend
        fun updateHeroSelection(fragment: HomeFragment, favUrls: Set<String?>) {
    if (fragment.isAdded) {
        fragment.heroAdapter.selectedKeys = favUrls.filterNotNull().toSet()
    }
}
