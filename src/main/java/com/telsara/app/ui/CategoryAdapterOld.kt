/*
 * Binds a fixed list of categories to card items and reports the tapped category through a
 * callback. At most one category is marked as selected, and it is matched by id. Selection is held
 * only in selectedId: updateSelected changes it and redraws the affected rows, and
 * onBindViewHolder reads it to set the selected state and the icon tint. Items can take focus only
 * on the TV form factor.
 */
package com.telsara.app.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.telsara.app.R
import com.telsara.app.model.Category
import com.telsara.app.util.FormFactor

class CategoryAdapterOld(
    private val categories: List<Category>,
    selectedCategory: Category? = null,
    private val onClick: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapterOld.ViewHolder>() {

    /**
     * The match is by id rather than by instance, so another Category object with the same id
     * counts as selected; null means none is selected.
     */
    private var selectedId: Int? = selectedCategory?.id

    fun updateSelected(newCategory: Category?) {
        val newId = newCategory?.id
        if (selectedId != newId) {
            // Both indexes are found before selectedId changes, because the old row is looked up
            // by the old id. For example, moving from id 3 at index 0 to id 7 at index 2 redraws
            // rows 0 and 2; an id that is not in the list gives -1 and no row is redrawn for it.
            val oldIndex = categories.indexOfFirst { it.id == selectedId }
            val newIndex = categories.indexOfFirst { it.id == newId }
            selectedId = newId
            if (oldIndex != -1) notifyItemChanged(oldIndex)
            if (newIndex != -1) notifyItemChanged(newIndex)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: CardView = view as CardView
        val name: TextView = view.findViewById(R.id.tv_category_name)
        val icon: ImageView = view.findViewById(R.id.img_category_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        val isTv = FormFactor.of(parent.context) == FormFactor.TV
        view.isFocusable = isTv
        view.isFocusableInTouchMode = isTv
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        val isSelected = selectedId == category.id

        // Highlight the selected category
        holder.itemView.isSelected = isSelected
        
        holder.name.text = category.name
        
        // Ensure focusable state is correct at bind time
        val isTv = FormFactor.of(holder.itemView.context) == FormFactor.TV
        holder.itemView.isFocusable = isTv
        holder.itemView.isClickable = true 

        // Reset styling/state
        holder.icon.visibility = View.VISIBLE
        holder.name.alpha = 1f

        // Load Icon Logic
        if (!category.icon.isNullOrEmpty()) {
            if (category.icon!!.startsWith("res_id:")) {
                // The text after the "res_id:" prefix is read as a drawable id. If it does not
                // parse as an integer, the default foreground icon is used instead.
                val resId = category.icon!!.removePrefix("res_id:").toIntOrNull() ?: R.drawable.ic_oztv_foreground
                holder.icon.setImageResource(resId)
                holder.icon.setPadding(16, 16, 16, 16)
                // Color tint for resource icons
                holder.icon.setColorFilter(if (isSelected) Color.WHITE else Color.LTGRAY)
            } else {
                 // Any other non-empty icon string goes to Glide as the load source. Padding and
                 // tint are cleared because a recycled holder may still carry them from a resource
                 // icon.
                 Glide.with(holder.itemView.context)
                    .load(category.icon)
                    .placeholder(R.drawable.ic_oztv_foreground)
                    .error(R.drawable.ic_oztv_foreground)
                    .transform(FitCenter())
                    .into(holder.icon)
                holder.icon.setPadding(0, 0, 0, 0)
                holder.icon.clearColorFilter()
            }
        } else {
             Glide.with(holder.itemView.context)
                .load(R.drawable.ic_oztv_foreground)
                .transform(FitCenter())
                .into(holder.icon)
             // With no icon, the tint is white when selected and dark gray otherwise, whereas
             // resource icons use light gray when not selected.
             holder.icon.setColorFilter(if (isSelected) Color.WHITE else Color.DKGRAY)
        }

        holder.itemView.setOnClickListener { 
            onClick(category)
        }
    }

    override fun getItemCount(): Int = categories.size
}
