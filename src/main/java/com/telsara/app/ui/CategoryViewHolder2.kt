/*
 * Holds the category row's name label, icon and two selection indicator views, looked up once per
 * holder, so an adapter can bind rows without repeating the view lookups.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

class CategoryViewHolder2(
    view: View
) : RecyclerView.ViewHolder(view) {
    val categoryName: TextView = itemView.findViewById(R.id.tv_category_name)
    val categoryIcon: ImageView = itemView.findViewById(R.id.img_category_icon)
    val selectedIndicator: View = itemView.findViewById(R.id.indicator_selected)
    val selectedIndicatorRight: View = itemView.findViewById(R.id.indicator_selected_right)
}
