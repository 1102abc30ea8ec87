package app.vod

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.ui.MatchListAdapter

/**
 * RecyclerView ViewHolder that renders a single category filter chip.
 *
 * @param adapter Back-reference to the [MatchListAdapter] that owns this holder.
 * @param view    Inflated chip item view.
 */
class CategoryChipViewHolder(
    val adapter: MatchListAdapter,
    view: View,
) : RecyclerView.ViewHolder(view) {
    /**
     * Both ids must exist in the chip layout; a null lookup throws when assigned to these non-null
     * properties.
     */
    val chipName: TextView = itemView.findViewById(R.id.tv_chip_name)
    val chipLogo: ImageView = itemView.findViewById(R.id.iv_chip_logo)
}
