package callbacks

import android.view.View
import androidx.fragment.app.Fragment

/**
 * A click handler whose kind picks the action on target.
 *
 * Kind 17, the back button of a screen (VodCategoryFragment): goes back as the system back key
 * does, through the activity's back dispatcher.
 */
class ClickAction(private val kind: Int, private val target: Any?) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            17 -> (target as Fragment).requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }
}
