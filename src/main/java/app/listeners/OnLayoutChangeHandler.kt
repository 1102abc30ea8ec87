/*
 * Handles layouts of the view it is registered on as kind selects, and target must have the type
 * that kind expects or the cast throws. For kind 0 it stays registered and, on each layout, fits
 * the item's focusHighlight to its indicator. For kind 1 it runs once, checking whether the
 * fragment's view has scrollable content that can scroll up, and passes that flag on.
 */
package app.listeners

import android.graphics.Rect
import android.view.View
import androidx.preference.PreferenceHeaderFragmentCompat
import app.navigation.BottomItemView
import widget.ScrollableFragmentView

// kind 0: target is an item view whose highlight follows its indicator; kind 1: target is a PreferenceHeaderFragmentCompat
class OnLayoutChangeHandler(val kind: Int, val target: Any) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        when (this.kind) {
            0 -> {
                val binding = this.target as BottomItemView
                val iconView = binding.indicator
                // The highlight is refitted only while the indicator is visible; otherwise it
                // keeps its last bounds. An unscrolled 48-pixel indicator gives bounds 0,0,48,48.
                if (iconView.visibility == View.VISIBLE && binding.focusHighlight != null) {
                    val rect = Rect()
                    iconView.getDrawingRect(rect)
                    binding.focusHighlight!!.bounds = rect
                    binding.focusHighlight!!.attachTo(iconView, null)
                }
            }
            1 -> {
                // Removing the listener first makes this branch run on one layout only.
                view.removeOnLayoutChangeListener(this)
                val fragment = this.target as PreferenceHeaderFragmentCompat
                val backItemToolbar = fragment.e!!
                val scrollableFragmentView = fragment.requireView() as ScrollableFragmentView
                var showBackItemToolbar = false
                if (scrollableFragmentView.hasScrollableContent && (fragment.requireView() as ScrollableFragmentView).canScrollUp()) {
                    showBackItemToolbar = true
                }
                backItemToolbar.b(showBackItemToolbar)
            }
            else -> throw NullPointerException()
        }
    }
}
