package com.telsara.app.ui

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.telsara.app.R

/**
 * The category list of the player's channel drawer: one row per activity.categories entry, the
 * row at selectedCategoryIndex highlighted. A click goes to QualityClickListener, which selects
 * the category and loads its channels.
 */
class LocalCategoryAdapter(val activity: LocalPlayerActivity) : RecyclerView.Adapter<CategoryViewHolder2>() {
    override fun getItemCount() = activity.categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder2 =
        CategoryViewHolder2(activity.layoutInflater.inflate(R.layout.item_category_list, parent, false))

    override fun onBindViewHolder(holder: CategoryViewHolder2, position: Int) {
        val category = activity.categories[position]
        val isSelected = position == activity.selectedCategoryIndex
        val context = holder.itemView.context
        holder.categoryName.text = category.name
        // Rows are recycled, so both branches reset indicators, color and background.
        if (isSelected) {
            holder.selectedIndicator.visibility = View.VISIBLE
            holder.selectedIndicatorRight.visibility = View.VISIBLE
            holder.categoryName.setTextColor(ContextCompat.getColor(context, R.color.secondary))
            holder.itemView.setBackgroundColor(Color.parseColor("#33FFFFFF"))
        } else {
            holder.selectedIndicator.visibility = View.GONE
            holder.selectedIndicatorRight.visibility = View.GONE
            holder.categoryName.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            holder.itemView.setBackgroundColor(Color.TRANSPARENT)
        }
        if (!category.icon.isNullOrEmpty()) {
            Glide.with(context)
                .load(category.icon)
                .placeholder(R.drawable.ic_dashboard_black_24dp)
                .error(R.drawable.ic_dashboard_black_24dp)
                .into(holder.categoryIcon)
        } else {
            holder.categoryIcon.setImageResource(R.drawable.ic_dashboard_black_24dp)
        }
        holder.itemView.isSelected = isSelected
        holder.itemView.setOnClickListener(QualityClickListener(position, activity, this, category))
    }
}
