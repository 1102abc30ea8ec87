/*
 * Binds league headers to focusable rows that show the league name and a Glide-loaded logo. At
 * most one row is marked selected: the one whose position equals selectedIndex. Each bind attaches
 * a FocusListener2 for focus changes and a LeagueClickListener for clicks. The click listener
 * receives this adapter, the holder and the item, so it can act on the adapter's state.
 */
package com.telsara.app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.data.download.DownloadActionFunction
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.telsara.app.R
import com.telsara.app.model.Event

class LeagueAdapter(
    val leagues: ArrayList<Event.LeagueHeader>,
    val listener: DownloadActionFunction
) : RecyclerView.Adapter<LeagueFilterViewHolder>() {

    /**
     * -1 matches no position, so no row is highlighted. Assigning this field does not redraw rows
     * by itself; a row reflects the new value only when it is bound again.
     */
    var selectedIndex = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeagueFilterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_league_filter, parent, false)
        return LeagueFilterViewHolder(view)
    }

    override fun onBindViewHolder(holder: LeagueFilterViewHolder, position: Int) {
        val item = leagues[position]
        holder.nameView.text = item.league
        
        val logo = item.logoUrl
        // A null logo URL passes null to Glide, which leaves the trophy placeholder in place.
        val glideUrl = logo?.let {
            val headersBuilder = LazyHeaders.Builder()
            // Image requests carry a desktop-browser User-Agent header instead of the library's
            // default.
            headersBuilder.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
            GlideUrl(it, headersBuilder.build())
        }

        Glide.with(holder.itemView.context)
            .load(glideUrl)
            .override(150, 150)
            .centerCrop()
            .placeholder(R.drawable.ic_trophy)
            .into(holder.logoView)
            
        holder.itemView.isFocusable = true
        // Rows can take D-pad or keyboard focus, but touching a row does not give it focus first,
        // so a single tap goes straight to the click listener.
        holder.itemView.isFocusableInTouchMode = false

        // Selection Highlight
        holder.itemView.isSelected = (selectedIndex == position)

        holder.itemView.setOnFocusChangeListener(
            FocusListener2(1)
        )
        // A new listener is set on every bind because holders are recycled across positions and
        // must carry the current item.
        holder.itemView.setOnClickListener(LeagueClickListener(this, holder, item, 0))
    }

    override fun getItemCount(): Int {
        return leagues.size
    }
}
