/*
 * Binds one SearchResponse into the hero card: the title, a label for its type, an optional
 * rating, year and genre line, and a favourite icon on the list button. Each optional line is set
 * either visible with text or gone on every bind, so a recycled holder never keeps the previous
 * item's values. The favourite state comes from the selected keys of host's heroController, read
 * as a HeroAdapter.
 */
package com.telsara.app.ui.home

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.telsara.app.R
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.OptionAdapter

class HeroViewHolder(val host: OptionAdapter, view: View) : RecyclerView.ViewHolder(view) {
        val cardHero: CardView = itemView.findViewById(R.id.card_hero)
        val imgHeroBg: ImageView = itemView.findViewById(R.id.img_hero_bg)
        val imgHeroPoster: ImageView = itemView.findViewById(R.id.img_hero_poster)
        val tvHeroMetaType: TextView = itemView.findViewById(R.id.tv_hero_meta_type)
        val tvHeroMetaRating: TextView = itemView.findViewById(R.id.tv_hero_meta_rating)
        val tvHeroMetaStatus: TextView = itemView.findViewById(R.id.tv_hero_meta_status)
        val tvHeroTitle: TextView = itemView.findViewById(R.id.tv_hero_title)
        val tvHeroDescription: TextView = itemView.findViewById(R.id.tv_hero_description)
        val tvHeroGenres: TextView = itemView.findViewById(R.id.tv_hero_genres)
        @JvmField val btnHeroPlay: MaterialButton = itemView.findViewById(R.id.btn_hero_play)
        @JvmField val btnHeroList: MaterialButton = itemView.findViewById(R.id.btn_hero_list)

        fun bind(item: SearchResponse) {
            tvHeroTitle.text = item.title
            
            // Metadata
            val typeLabel = when (item.type) {
                // Anime and Asian Drama get their own labels instead of sharing "TV Series". Any
                // type not listed here falls to the generic "Content" label.
                TvType.Movie -> "Movie"
                TvType.TvSeries -> "TV Series"
                TvType.Anime -> "Anime"
                TvType.AsianDrama -> "Asian Drama"
                TvType.Live -> "Live TV"
                else -> "Content"
            }
            tvHeroMetaType.text = typeLabel
            
            val rating = item.rating
            // A null or empty rating hides the line; a rating of "8.1" is shown as "★ 8.1".
            if (!rating.isNullOrEmpty()) {
                tvHeroMetaRating.text = "★ $rating"
                tvHeroMetaRating.isVisible = true
            } else {
                tvHeroMetaRating.isGone = true
            }
            
            val year = item.year
            // A year of zero or below is treated as unknown and hides the status line, the same as
            // null.
            if (year != null && year > 0) {
                tvHeroMetaStatus.text = year.toString()
                tvHeroMetaStatus.isVisible = true
            } else {
                tvHeroMetaStatus.isGone = true
            }
            
            // The description is hidden on every bind and is never filled in here.
            tvHeroDescription.isGone = true
            
            val genres = item.genres
            if (!genres.isNullOrEmpty()) {
                // A genre list of Action and Drama is shown as "Action • Drama".
                tvHeroGenres.text = genres.joinToString(" • ")
                tvHeroGenres.isVisible = true
            } else {
                tvHeroGenres.isGone = true
            }

            // In-list state logic
            val isFav = (host.heroController as HeroAdapter).selectedKeys.contains(item.url)
            // Favourite state is keyed by item.url. The cast above needs host.heroController to be
            // set, or bind throws.
            if (isFav) {
                // Only the icon changes with favourite state; the button's text is left as it is.
                btnHeroList.setIconResource(R.drawable.ic_favorite_white_24dp)
            } else {
                btnHeroList.setIconResource(R.drawable.ic_favorite_border_white_24dp)
            }
        }
    }
