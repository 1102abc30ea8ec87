package com.telsara.app.ui

import android.app.Dialog
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

/**
 * Rows of the server dialog in LocalPlayerActivity: one per server of the current channel, shown
 * by its label (the server's URL when no label is at that position). The row at
 * currentServerIndex is marked; a click goes to QualityClickListener, which switches to that
 * server's URL and closes the dialog.
 */
class ServerAdapter(
    private val activity: LocalPlayerActivity,
    private val servers: List<String>,
    private val labels: List<String>,
    private val dialog: Dialog
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = servers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = activity.layoutInflater.inflate(R.layout.item_quality_option, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val name = holder.itemView.findViewById<TextView>(R.id.tv_quality_name)
        val check = holder.itemView.findViewById<ImageView>(R.id.img_check)
        name.text = labels.getOrNull(position) ?: servers[position]
        activity.styleOption(name, check, position == activity.currentServerIndex)
        holder.itemView.setOnClickListener(QualityClickListener(position, activity, dialog, servers))
    }
}
