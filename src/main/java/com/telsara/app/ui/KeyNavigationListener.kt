/*
 * Routes D-pad key events for two screens, chosen by mode. In mode 0, an Up press on the history
 * grid moves focus to the activity's tabs view once the grid is at its top. In other modes, Left
 * and Right move focus between the hero row's two buttons. From the edge button, they instead page
 * the enclosing ViewPager2 and post a PagerFocusRunnable 150 ms later. Returning true consumes the
 * key, while false lets the default focus search run.
 */
package com.telsara.app.ui

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.telsara.app.R
import com.telsara.app.ui.home.HeroViewHolder
import com.telsara.app.ui.home.PagerFocusRunnable

/**
 * Mode 0 expects a HistoryFragment target and any other mode a HeroViewHolder; a mismatched
 * target throws ClassCastException on the first key.
 */
class KeyNavigationListener(val mode: Int, val target: Any) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        when (mode) {
            0 -> {
                val fragment = target as HistoryFragment
                if (event?.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    val rv = fragment.rvHistory
                    val gridLayoutManager = rv.layoutManager as? GridLayoutManager
                    // A missing grid manager yields 0, and no completely visible item yields -1;
                    // neither exceeds 0, so both fall through to the tabs.
                    val firstVisibleItemPosition = gridLayoutManager?.findFirstCompletelyVisibleItemPosition() ?: 0

                    // Only leave the list for the tabs when it is scrolled to the top or empty
                    if (firstVisibleItemPosition > 0 && rv.childCount != 0) return false

                    // A detached fragment has no activity, so the key is left unconsumed.
                    val tabs = fragment.activity?.findViewById<View>(R.id.tabs_my_stuff)
                    if (tabs != null) {
                        tabs.requestFocus()
                        return true
                    }
                }
                return false
            }
            else -> {
                val holder = target as HeroViewHolder
                if (event?.action == KeyEvent.ACTION_DOWN) {
                    val row = holder.itemView
                    val nextBtn = holder.btnHeroList
                    val prevBtn = holder.btnHeroPlay
                    // ViewPager2 hosts its pages in an internal RecyclerView, so the row's
                    // grandparent is the pager; any other parent leaves the key unconsumed.
                    val viewPager = row.parent?.parent as? ViewPager2 ?: return false
                    return when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            if (v == nextBtn) {
                                prevBtn.requestFocus(); true
                            } else if (v == prevBtn && viewPager.currentItem > 0) {
                                // The currentItem > 0 guard keeps the index in range: page 2 goes
                                // to page 1, but page 0 stays where it is.
                                viewPager.setCurrentItem(viewPager.currentItem - 1, true)
                                v.postDelayed(PagerFocusRunnable(viewPager, 0), 150)
                                true
                            } else false
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            if (v == prevBtn) {
                                nextBtn.requestFocus(); true
                            } else {
                                // A null adapter gives 0, so count - 1 is -1 and paging right
                                // never happens; with 5 pages, page 4 is the last one reachable.
                                val count = viewPager.adapter?.itemCount ?: 0
                                if (v == nextBtn && viewPager.currentItem < count - 1) {
                                    viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                                    v.postDelayed(PagerFocusRunnable(viewPager, 1), 150)
                                    true
                                } else false
                            }
                        }
                        else -> false
                    }
                }
                return false
            }
        }
    }
}
