package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.vod.CategoryChip
import com.bumptech.glide.Glide
import com.telsara.app.R

/**
 * One full-width row of category chips for the browse screen's ConcatAdapter. The row exists only
 * while [hasItems] is set; the host replaces [items] and calls notifyDataSetChanged itself.
 * [isStatic] is read by the host's span lookup (a static header takes a single grid cell).
 * A click on a chip hands that chip to [onChipClick].
 */
class ChipAdapter(
    val onChipClick: (CategoryChip) -> Unit
) : RecyclerView.Adapter<ChipAdapter.RowHolder>() {

    var items: List<CategoryChip> = emptyList()
    var hasItems = false
    var isStatic = false

    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val recycler: RecyclerView = view.findViewById(R.id.rv_vod_chips)
    }

    class ChipHolder(view: View) : RecyclerView.ViewHolder(view) {
        val chipName: TextView = view.findViewById(R.id.tv_chip_name)
        val chipLogo: ImageView = view.findViewById(R.id.iv_chip_logo)
    }

    override fun getItemCount(): Int = if (hasItems) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
        RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_vod_chips_row, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val chips = items
        holder.recycler.adapter = object : RecyclerView.Adapter<ChipHolder>() {
            override fun getItemCount(): Int = chips.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipHolder =
                ChipHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_vod_chip_large, parent, false))

            override fun onBindViewHolder(holder: ChipHolder, position: Int) {
                val chip = chips[position]
                val logoUrl = chip.logoUrl
                // A chip with a logo shows only the logo; one without shows its name.
                if (logoUrl.isNullOrEmpty()) {
                    holder.chipName.visibility = View.VISIBLE
                    holder.chipLogo.visibility = View.GONE
                    holder.chipName.text = chip.name
                } else {
                    holder.chipName.visibility = View.GONE
                    holder.chipLogo.visibility = View.VISIBLE
                    // A path starting with "/" is relative to the w200 image base.
                    val url = if (logoUrl.startsWith("/")) "https://image.tmdb.org/t/p/w200$logoUrl" else logoUrl
                    Glide.with(holder.itemView.context).load(url).fitCenter().into(holder.chipLogo)
                }
                holder.itemView.setOnClickListener { onChipClick(chip) }
            }
        }
    }
}
