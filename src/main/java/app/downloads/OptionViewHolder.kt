/*
 * Holds the views of one selectable option row and forwards its taps to the owning
 * SelectableOptionAdapter, passing itself so the adapter can tell which row was tapped.
 */
package app.downloads

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

internal class OptionViewHolder(adapter: SelectableOptionAdapter, view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.tv_option_title)
    val subtitleView: TextView = view.findViewById(R.id.tv_option_subtitle)
    val radioView: ImageView = view.findViewById(R.id.img_option_radio)

    init {
        view.setOnClickListener { adapter.onClick(this) }
    }

    /**
     * Updates radio image, activated state and accessibility text together; call after titleView
     * has its text, because the row's description copies it.
     */
    fun bindSelected(isSelected: Boolean) {
        radioView.setImageResource(
            if (isSelected) R.drawable.ic_radio_checked else R.drawable.ic_radio_unchecked
        )
        itemView.isActivated = isSelected
        itemView.contentDescription = titleView.text
        radioView.contentDescription = itemView.context.getString(
            if (isSelected) R.string.a11y_selected else R.string.a11y_not_selected
        )
    }
}
