package com.telsara.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Dacă userul a scris altceva (`query`) sau a apărut un nou request (`token`)
 * pe parcursul celor 350 ms, se renunță.
 */
class SearchDebounceCoroutine(
    val fragment: SearchFragment,
    val query: String,
    val token: Long,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(350L)

        // Also returns when the fragment is detached, so no search starts on a removed fragment.
        if (!fragment.isAdded || fragment.query != query || fragment.requestCounter != token) return

        fragment.search(1, query)
    }
}
