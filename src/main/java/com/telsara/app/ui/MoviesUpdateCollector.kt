package com.telsara.app.ui

import androidx.core.view.animation.PathInterpolatorCompat
import com.telsara.app.ui.movies.VodCategoryFragment
import kotlinx.coroutines.flow.FlowCollector

// kind 0 and 2 refresh a movie grid on list updates, kind 1 applies a new window layout with a transition
class MoviesUpdateCollector(val kind: Int, val target: Any) : FlowCollector<Any?> {
    /**
     * kind fixes the expected types of target and value. A mismatched pairing throws
     * ClassCastException.
     */
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val fragment = target as VodBrowseFragment
                fragment.flaggedUrls = u8.k_2.f0(value as List<*>)
                val adapter = fragment.moviesAdapter
                // A null or empty adapter is skipped. There is no list to re-mark yet.
                if (adapter != null && adapter.itemCount > 0) {
                    val list = adapter.currentList
                    adapter.submitList(fragment.markFlagged(list))
                }
            }
            1 -> {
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
            else -> {
                val fragment = target as VodCategoryFragment
                u8.k_2.f0(value as List<*>)
                // Only redraws when the grid already has rows.
                if (fragment.moviesAdapter.itemCount > 0) {
                    fragment.moviesAdapter.notifyDataSetChanged()
                }
            }
        }
    }
}
