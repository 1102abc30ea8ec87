/*
 * Binds one RecyclerView list in one of two fixed modes, chosen by which secondary constructor is
 * called: mode 0 shows match channels with a country line, logo and mapped-state markers, and mode
 * 1 shows category chips as either a logo or a name. The mode picks both the row layout and the
 * holder type, and onBindViewHolder casts holder and item to match, so items must only hold the
 * type its constructor accepted.
 */
package com.telsara.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

import com.telsara.app.R
import com.telsara.app.model.MatchChannel
import app.vod.CategoryChip
import app.vod.CategoryChipViewHolder
import app.channels.NetworkHelper

// Adapter for match channels (mode 0) or VOD chips (mode 1)
class MatchListAdapter private constructor(
    val mode: Int,
    var items: List<Any>, // MatchChannel or CategoryChip
    val onClick: Function1<*, *>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    constructor(channels: List<MatchChannel>, onClick: ((MatchChannel) -> Unit)?) : this(0, channels, onClick)
    constructor(chips: List<CategoryChip>, onClick: VodBrowseCallbacks) : this(1, chips, onClick)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is ignored; every row in one adapter uses the same layout, picked by mode.
        return if (mode == 0) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_match_channel, parent, false)
            RecommendationViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_vod_chip_large, parent, false)
            CategoryChipViewHolder(this, v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (mode == 0) {
            val vh = holder as RecommendationViewHolder
            val ch = items[position] as MatchChannel
            vh.title.text = ch.name
            
            // Null, empty and whitespace-only countries all end up blank, so the meta line is
            // hidden; for example, a country of two spaces gives GONE.
            val countryVal = ch.country?.takeUnless { it.isBlank() } ?: ""
            if (!countryVal.isBlank()) {
                vh.meta.text = countryVal
                vh.meta.visibility = View.VISIBLE
            } else {
                vh.meta.visibility = View.GONE
            }
            
            NetworkHelper.loadIconImage(vh.logo, ch.logo, R.drawable.ic_nav_live, R.drawable.ic_nav_live)
            vh.badge.visibility = if (ch.isMapped) View.VISIBLE else View.GONE
            vh.action.visibility = if (ch.isMapped) View.VISIBLE else View.GONE
            vh.itemView.isFocusable = true
            vh.itemView.setOnClickListener(ClickListener(4, this, ch))
        } else {
            val vh = holder as CategoryChipViewHolder
            val chip = items[position] as CategoryChip
            val logo = vh.chipLogo
            val name = vh.chipName
            val logoUrl = chip.logoUrl
            // Both visibilities are set in each branch because a recycled holder may still show
            // the other branch's view from an earlier chip.
            if (logoUrl.isNullOrEmpty()) {
                name.visibility = View.VISIBLE
                logo.visibility = View.GONE
                name.text = chip.name
            } else {
                name.visibility = View.GONE
                logo.visibility = View.VISIBLE
                val url = if (logoUrl.startsWith("/")) "https://image.tmdb.org/t/p/w200$logoUrl" else logoUrl
                (Glide.with(vh.itemView.context).load(url).fitCenter() as RequestBuilder<*>).into(logo)
            }
            vh.itemView.setOnClickListener(ClickListener(15, vh.adapter, chip))
            vh.itemView.setOnFocusChangeListener(FocusListener2(2))
        }
    }
}
