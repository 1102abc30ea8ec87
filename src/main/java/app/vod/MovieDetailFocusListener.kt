/*
 * Reacts to focus changes on the details screen's buttons, with mode choosing which button. Every
 * mode scrolls the content back to the top when focus arrives, but only if the content layout is a
 * NestedScrollView. Modes other than 0 also restyle a button: a focused button gets a white
 * background and a black icon. When the My List button loses focus, it shows its active colours if
 * isInMyList is true. Otherwise it becomes transparent with a white icon, and btnSeedr always does
 * the same.
 */
package app.vod

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.telsara.app.R
import com.telsara.app.ui.movies.MovieDetailsFragment

class MovieDetailFocusListener(
    val fragment: MovieDetailsFragment,
    val mode: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (mode) {
            0 -> {
                if (hasFocus) {
                    val scrollView = fragment.contentLayout
                    // The type check skips scrolling when contentLayout is some other kind of
                    // view.
                    if (scrollView is NestedScrollView) {
                        scrollView.smoothScrollTo(0, 0)
                    }
                }
            }
            1 -> {
                if (hasFocus) {
                    fragment.btnMyList.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
                    fragment.btnMyList.iconTint = ColorStateList.valueOf(Color.BLACK)
                    val scrollView = fragment.contentLayout
                    if (scrollView is NestedScrollView) {
                        scrollView.smoothScrollTo(0, 0)
                    }
                } else {
                    // The unfocused style depends on isInMyList, so that flag must be current when
                    // focus leaves.
                    if (fragment.isInMyList) {
                        fragment.btnMyList.backgroundTintList = ContextCompat.getColorStateList(fragment.requireContext(), R.color.button_mylist_active_bg)
                        fragment.btnMyList.iconTint = ColorStateList.valueOf(ContextCompat.getColor(fragment.requireContext(), R.color.on_secondary))
                    } else {
                        fragment.btnMyList.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                        fragment.btnMyList.iconTint = ColorStateList.valueOf(Color.WHITE)
                    }
                }
            }
            else -> {
                if (hasFocus) {
                    // btnSeedr may be null; in that case only the scroll takes effect.
                    fragment.btnSeedr?.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
                    fragment.btnSeedr?.iconTint = ColorStateList.valueOf(Color.BLACK)
                    val scrollView = fragment.contentLayout
                    if (scrollView is NestedScrollView) {
                        scrollView.smoothScrollTo(0, 0)
                    }
                } else {
                    fragment.btnSeedr?.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                    fragment.btnSeedr?.iconTint = ColorStateList.valueOf(Color.WHITE)
                }
            }
        }
    }
}
