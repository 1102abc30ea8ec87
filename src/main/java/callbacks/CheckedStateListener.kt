/*
 * Chip-group listener shared by screens, dispatched by kind. Kind 23 is the Discover host: the
 * chip checked in its category row moves the pager to the same position.
 */
package callbacks

import com.google.android.material.chip.ChipGroup
import com.telsara.app.ui.movies.DiscoverHostFragment

class CheckedStateListener(
    private val kind: Int,
    private val target: Any,
) : ChipGroup.OnCheckedStateChangeListener {

    override fun onCheckedChanged(group: ChipGroup, checkedIds: List<Int>) {
        when (kind) {
            23 -> {
                val host = target as DiscoverHostFragment
                val checkedId = checkedIds.firstOrNull() ?: return
                val index = (0 until group.childCount).indexOfFirst { group.getChildAt(it).id == checkedId }
                // The page is changed only when it differs, so the pager's own callback checking
                // this chip doesn't set the page again.
                if (index >= 0 && host.viewPager.currentItem != index) {
                    host.viewPager.setCurrentItem(index, false)
                }
            }
        }
    }
}
