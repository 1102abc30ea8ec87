/*
 * Holds the title, subtitle and radio views of an option row and draws its selected or unselected
 * look from a flag the adapter supplies on each bind.
 */
package app.downloads.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.ui.ClickListener

class SelectableOptionViewHolder(
    adapter: SelectableOptionAdapter,
    view: View,
) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.tv_option_title)
    val subtitleView: TextView = view.findViewById(R.id.tv_option_subtitle)
    val radioView: ImageView = view.findViewById(R.id.img_option_radio)

    init { view.setOnClickListener(ClickListener(13, this, adapter)) }

    fun bindSelected(selected: Boolean) {
        radioView.setImageResource(
            if (selected) R.drawable.ic_radio_checked else R.drawable.ic_radio_unchecked
        )
        itemView.isActivated = selected
        itemView.contentDescription = titleView.text
        // Both content descriptions are reset on every call, so the row is announced by its title
        // and the radio by its selected or not-selected string.
        radioView.contentDescription = itemView.context.getString(
            if (selected) R.string.a11y_selected else R.string.a11y_not_selected
        )
    }
}
