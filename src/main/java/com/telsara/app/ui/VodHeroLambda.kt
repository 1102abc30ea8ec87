package com.telsara.app.ui

/**
 * Coroutine body that hands [items] to the hero adapter while [fragment] is still added.
 * Every [mode] runs the same body.
 */
class VodHeroLambda(
    private val fragment: VodBrowseFragment,
    private val items: Set<String>,
    private val mode: Int,
) {
    suspend fun run() {
        // The update is skipped once the fragment is detached, since the coroutine can outlive it.
        if (fragment.isAdded) {
            fragment.heroAdapter.selectedKeys = items
        }
    }
}
