package com.telsara.app.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * View holder for the items of the quality selection dialog.
 */
class QualityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
