package com.telsara.app.ui

import android.app.Dialog
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import kotlin.jvm.internal.Ref

/**
 * RecyclerView adapter for the quality/audio/subtitle picker dialog.
 *
 * The adapter renders [items] (a mix of [HeaderItem] and selectable options) and
 * sets the click listener and left focus target of each option.
 *
 * @param player       ExoPlayer instance handed to the option click listener
 * @param dialog       dialog handed to the option click listener
 */
class QualityOptionAdapter2(
    val items: ArrayList<AbstractViewBase>,
    val activity: VodPlayerActivity,
    val selectedOptionRef: Ref.ObjectRef<PanelTab>,
    private val player: ExoPlayer,
    val dialog: Dialog,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Headers are view type 0 and options type 1, and onCreateViewHolder picks the layout by the
     * same values.
     */
    private val optionViewType = 1
    override fun getItemCount(): Int = items.size
    override fun getItemViewType(i: Int): Int =
        if (items[i] is HeaderItem) 0 else optionViewType

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val layout = if (i == 0) R.layout.item_settings_header else R.layout.item_quality_option
        return QualityViewHolder(activity.layoutInflater.inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val item = items[i]
        if (item is HeaderItem) {
            holder.itemView.findViewById<TextView>(R.id.tv_header_title).text = item.title
            return
        }
        // An item that is neither a HeaderItem nor an OptionItem throws here.
        if (item !is OptionItem) throw NoWhenBranchMatchedException()
        val option = item
        val nameText = holder.itemView.findViewById<TextView>(R.id.tv_quality_name)
        val checkIcon = holder.itemView.findViewById<ImageView>(R.id.img_check)
        nameText.text = option.label
        // Left D-pad moves from an option to the tab of the picker shown at bind time. The when
        // covers every PanelTab, so a new value must get a tab here.
        holder.itemView.nextFocusLeftId = when (selectedOptionRef.element) {
            PanelTab.QUALITY      -> R.id.tab_quality
            PanelTab.SUBTITLE     -> R.id.tab_subtitles
            PanelTab.SOURCE        -> R.id.tab_audio
            PanelTab.SETTINGS -> R.id.tab_subtitle_style
        }
        // Both branches set colour, typeface and check visibility, because a recycled holder still
        // carries the previous row's styling.
        if (option.selected) {
            nameText.setTextColor(ContextCompat.getColor(activity, R.color.secondary))
            nameText.typeface = Typeface.DEFAULT_BOLD
            checkIcon.visibility = View.VISIBLE
        } else {
            nameText.setTextColor(ContextCompat.getColor(activity, R.color.on_surface))
            nameText.typeface = Typeface.DEFAULT
            checkIcon.visibility = View.GONE
        }
        // A new listener is attached on every bind, so a click always acts on the option bound to
        // this row.
        holder.itemView.setOnClickListener(
            PlayerMenuClickListener(
                option,
                activity,
                player,
                dialog,
            ),
        )
    }
}
