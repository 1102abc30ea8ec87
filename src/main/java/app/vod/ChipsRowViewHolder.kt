package app.vod

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.ui.MatchListAdapter

/**
 * The chips row of VodHeaderAdapter (mode 0): its inner list (rv_vod_chips) and the chip adapter
 * that the first bind sets and later binds refresh. owner is the header adapter, whose callback
 * the chips get.
 */
class ChipsRowViewHolder(val owner: VodHeaderAdapter, view: View) : RecyclerView.ViewHolder(view) {
    val chipsRecycler: RecyclerView = view.findViewById(R.id.rv_vod_chips)
    var chipsAdapter: MatchListAdapter? = null
}
