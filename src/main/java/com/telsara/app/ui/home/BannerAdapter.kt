/*
 * Shows at most one promotional banner in a RecyclerView, built from an optional image, title,
 * description and link URL. Callers push new values through updateBanner, which stores them in the
 * adapter's fields and tells the RecyclerView whether the single row appeared, disappeared or
 * changed. The view holder is an inner class, so bind and its click handler read those same shared
 * fields rather than getting copies.
 */
package com.telsara.app.ui.home

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.telsara.app.R

class BannerAdapter : RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {

    private var bannerTitle: String? = null
    private var bannerDesc: String? = null
    private var bannerUrl: String? = null
    private var bannerImage: String? = null
    /**
     * Mirrors whether the RecyclerView was last told that row 0 exists, so getItemCount and the
     * insert/remove notifications stay consistent.
     */
    private var isVisible = false

    fun updateBanner(bannerTitle: String?, bannerDesc: String?, bannerUrl: String?, bannerImage: String?) {
        this.bannerTitle = bannerTitle
        this.bannerDesc = bannerDesc
        this.bannerUrl = bannerUrl
        this.bannerImage = bannerImage

        // Banner widoczny tylko gdy jest obrazek lub tytuł/opis
        val shouldBeVisible = (!bannerImage.isNullOrEmpty() || !bannerTitle.isNullOrEmpty() || !bannerDesc.isNullOrEmpty())

        // Only a change in visibility is reported as an insert or remove. For example, going from
        // no content to an image-only banner calls notifyItemInserted(0), and a later new title
        // while still visible calls notifyItemChanged(0). Nothing is sent when the banner stays
        // hidden.
        if (isVisible != shouldBeVisible) {
            isVisible = shouldBeVisible
            if (isVisible) {
                notifyItemInserted(0)
            } else {
                notifyItemRemoved(0)
            }
        } else if (isVisible) {
            notifyItemChanged(0)
        }
    }

    /**
     * The count is either 0 or 1, so position is always 0 and bind ignores it.
     */
    override fun getItemCount(): Int = if (isVisible) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_banner, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        holder.bind()
    }

    inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: CardView = itemView.findViewById(R.id.banner_container)
        private val image: ImageView = itemView.findViewById(R.id.banner_image)
        private val textLayout: LinearLayout = itemView.findViewById(R.id.banner_text_layout)
        private val tvTitle: TextView = itemView.findViewById(R.id.banner_title)
        private val tvDesc: TextView = itemView.findViewById(R.id.banner_desc)

        fun bind() {
            val hasImage = !bannerImage.isNullOrEmpty()
            val hasText = !bannerTitle.isNullOrEmpty() || !bannerDesc.isNullOrEmpty()

            // 1. Konfiguracja obrazka
            if (hasImage) {
                image.visibility = View.VISIBLE
                // Int.MIN_VALUE is Glide's original-size marker, so the image is not downscaled
                // before centerInside fits it into the view.
                Glide.with(itemView.context).load(bannerImage)
                    .override(Int.MIN_VALUE, Int.MIN_VALUE)
                    .centerInside()
                    .into(image)
            } else {
                image.visibility = View.GONE
            }

            // 2. Konfiguracja tekstu
            if (hasText) {
                textLayout.visibility = View.VISIBLE
                // Null becomes an empty string so a reused holder never keeps text from an earlier
                // bind.
                tvTitle.text = bannerTitle ?: ""
                tvDesc.text = bannerDesc ?: ""
                
                // Jeśli tytuł/opis puste, ukryj poszczególne pola, ale zostaw layout jeśli jakieś jest
                tvTitle.visibility = if (bannerTitle.isNullOrEmpty()) View.GONE else View.VISIBLE
                tvDesc.visibility = if (bannerDesc.isNullOrEmpty()) View.GONE else View.VISIBLE
            } else {
                // Brak jakiegokolwiek tekstu -> schować cały układ tekstu
                textLayout.visibility = View.GONE
            }

            // 3. Logika kliknięcia otwierająca zewnętrzny link
            container.setOnClickListener {
                // bannerUrl is read when the click happens, so the latest updateBanner value
                // applies even without a rebind.
                if (!bannerUrl.isNullOrEmpty()) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(bannerUrl))
                        itemView.context.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
