/*
 * Holds a category row's name text view and icon image view, looked up once when the holder is
 * built.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nameView: TextView = itemView.findViewById(R.id.tv_category_name)
    val iconView: ImageView = itemView.findViewById(R.id.img_category_icon)
}
