package com.telsara.app.ui

import androidx.core.view.animation.PathInterpolatorCompat

/**
 * Kind 1 of [MoviesUpdateCollector], which is library code: it hands a new androidx.window
 * layout info to a layout of an obfuscated library (e1, l1) and animates the change, through
 * package-private members of those libraries, so it stays out of the build; nothing in the app
 * builds a kind 1 collector.
 */
class MoviesUpdateCollectorLibraryParts(val target: Any) {

    fun emit(value: Any?) {
        val layoutInfo = value as androidx.window.layout.h_2
        val listener = (target as e1.d_2).d
        if (listener != null) {
            val layout = listener.q as e1.j_2
            layout.K = layoutInfo
            val transition: l1.r_2 = l1.e_2()
            // 300 ms transition on a cubic-bezier curve with control points (0.2, 0) and
            // (0, 1).
            transition.r = 300L
            transition.s = PathInterpolatorCompat.create(0.2f, 0.0f, 0.0f, 1.0f)
            l1.v_2.a(layout, transition)
            layout.requestLayout()
        }
    }
}
