package com.telsara.app.ui

import com.google.android.material.tabs.TabLayout
import app.vod.VodHeaderAdapter

/**
 * TabSelectionListener's mode 3, moved aside: only VodHeaderAdapter builds it, and that adapter is
 * another version of the VOD header that stays out of the build, so this file stays out too.
 */
internal fun tabSelectionMode3(owner: Any?, tab: TabLayout.Tab) {
    when (3) {
            3 -> {
                val adapter = owner as VodHeaderAdapter
                // Position 1 means "Popular"; any other position means "Latest".
                val isPopular = tab.position == 1
                val sourceValue = if (isPopular) "Popular" else "Latest"
                val currentSource = adapter.dataStorage as String?
                if (sourceValue != currentSource) {
                    adapter.dataStorage = sourceValue
                    val callback = adapter.callback as VodBrowseCallbacks
                    callback.invoke(sourceValue)
                }
            }
    }
}
