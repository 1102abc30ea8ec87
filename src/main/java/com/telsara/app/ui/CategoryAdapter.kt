/*
 * Shows categories as a selectable sidebar list and reports taps through onCategorySelected. The
 * selection is kept as a category id rather than a position. Each bind compares ids to set the
 * selected and activated state, and a tap redraws only the old and new rows. Rows are focusable
 * only when the device runs in television UI mode. Recycled rows drop their image loads so a
 * reused row shows no stale icon.
 */
package com.telsara.app.ui

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.channels.NetworkHelper
import com.bumptech.glide.Glide
import com.telsara.app.R
import com.telsara.app.model.Category

class CategoryAdapter(
    val categories: ArrayList<Category>,
    initialSelectedCategory: Category?,
    val onCategorySelected: (Category) -> Unit
) : RecyclerView.Adapter<CategoryViewHolder>() {

    /**
     * Null highlights no row. Code that sets this from outside must notify the adapter itself.
     */
    var selectedCategoryId: Int? = initialSelectedCategory?.id

    /**
     * Any exception while reading the UI mode service is treated as a non-TV device.
     */
    private fun isTvDevice(context: Context): Boolean {
        return try {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) {
            false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category_sidebar, parent, false)
            
        // Focus is needed for D-pad navigation on TV. On touch devices, a focusable-in-touch-mode
        // row would spend its first tap taking focus instead of clicking.
        val isTv = isTvDevice(parent.context)
        view.isFocusable = isTv
        view.isFocusableInTouchMode = isTv
        
        // Moving right from the sidebar goes to the channel list
        view.nextFocusRightId = R.id.recycler_view_channels
            
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val nameView = holder.nameView
        val iconView = holder.iconView
        val category = categories[position]
        val isSelected = selectedCategoryId == category.id
        holder.itemView.isSelected = isSelected
        holder.itemView.isActivated = isSelected
        nameView.text = category.name
        val itemView = holder.itemView
        itemView.isFocusable = isTvDevice(itemView.context)
        holder.itemView.isClickable = true
        // A reused holder may still carry another category's visibility, alpha or tint, so these
        // are reset on every bind.
        iconView.visibility = View.VISIBLE
        nameView.alpha = 1.0f
        iconView.clearColorFilter()
        val icon = category.icon
        if (!icon.isNullOrEmpty()) {
            // For example, "res_id:123" loads drawable 123. A suffix that is not a number falls
            // back to ic_oztv_foreground.
            if (icon.startsWith("res_id:")) {
                // Bundled drawable given by its resource id
                val resId = icon.substringAfter("res_id:").toIntOrNull()
                iconView.setImageResource(resId ?: R.drawable.ic_oztv_foreground)
                iconView.setPadding(2, 2, 2, 2)
                // Only bundled icons on the selected row are tinted white. Network-loaded icons
                // keep their colors.
                if (isSelected) {
                    iconView.setColorFilter(Color.WHITE)
                }
            } else {
                NetworkHelper.loadIconImage(iconView, icon)
            }
        } else {
            NetworkHelper.loadIconImage(iconView, null)
        }
        holder.itemView.setOnClickListener {
            // Both positions are looked up by id at click time. If nothing was selected, oldPos is
            // -1 and only the new row is redrawn.
            val oldPos = categories.indexOfFirst { it.id == selectedCategoryId }
            val newPos = categories.indexOfFirst { it.id == category.id }
            
            selectedCategoryId = category.id
            onCategorySelected(category)
            
            if (oldPos != -1) notifyItemChanged(oldPos)
            if (newPos != -1) notifyItemChanged(newPos)
        }
    }

    override fun getItemCount() = categories.size

    override fun onViewRecycled(holder: CategoryViewHolder) {
        super.onViewRecycled(holder)
        val iconView = holder.iconView
        try {
            // Cancels any pending Glide load into this view, so a finished request cannot land on
            // the reused row. Failures are ignored.
            Glide.with(iconView).clear(iconView)
        } catch (e: Exception) {
        }
        iconView.setImageDrawable(null)
    }
}
