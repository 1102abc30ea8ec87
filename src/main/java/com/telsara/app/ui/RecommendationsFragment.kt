package com.telsara.app.ui

import androidx.fragment.app.Fragment

/**
 * A My Stuff page whose view holds a recycler_view_recommendations list. MyStuffFragment's D-pad
 * handling moves focus into that list when this page is the visible one; MyStuffPagerAdapter builds
 * no such page at present, so the key then falls through to the default focus search.
 */
class RecommendationsFragment : Fragment()
