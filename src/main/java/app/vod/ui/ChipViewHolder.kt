package app.vod.ui

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip

/**
 * One chip of FilterChipAdapter: the item view is the chip itself; owner is the adapter that
 * made it, which the chip's click listener selects on.
 */
class ChipViewHolder(val owner: FilterChipAdapter, val chip: Chip) : RecyclerView.ViewHolder(chip)
