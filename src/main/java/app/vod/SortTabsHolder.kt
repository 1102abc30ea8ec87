/*
 * Holds the sort TabLayout of a header row and a nullable slot for its tab-selection listener,
 * which starts as null until it is assigned.
 */
package app.vod

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.telsara.app.R
import com.telsara.app.ui.TabSelectionListener

class SortTabsHolder(
    val owner: VodHeaderAdapter,
    view: View
) : RecyclerView.ViewHolder(view) {

    val tabsSort: TabLayout = view.findViewById(R.id.tabs_sort)
    var sortListener: TabSelectionListener? = null
}
