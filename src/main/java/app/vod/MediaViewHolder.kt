package app.vod

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

/**
 * One card of MoviesAdapter. The views are found once; one holder class serves the channel card
 * (item_channel), the poster card (item_movie_card) and the landscape card
 * (item_movie_landscape_card), so each lookup is nullable and stays null on a layout that lacks
 * the id.
 */
class MediaViewHolder(val adapter: MoviesAdapter, view: View) : RecyclerView.ViewHolder(view) {
    // Channel cards: the channel views, or the category views of a category layout
    val landscapeTitle: TextView? = view.findViewById(R.id.tv_channel_name)
    val landscapeTitleFallback: TextView? = view.findViewById(R.id.tv_category_name)
    val landscapePoster: ImageView? = view.findViewById(R.id.img_channel_icon)
    val landscapePosterFallback: ImageView? = view.findViewById(R.id.img_category_icon)

    val title: TextView? = view.findViewById(R.id.tv_title)
    val year: TextView? = view.findViewById(R.id.tv_year)
    val rating: TextView? = view.findViewById(R.id.tv_rating)
    val poster: ImageView? = view.findViewById(R.id.img_poster)

    // Continue-watching progress and time, on the landscape card
    val progressText: TextView? = view.findViewById(R.id.tv_progress)
    val progressBar: View? = view.findViewById(R.id.view_progress)
    val time: TextView? = view.findViewById(R.id.tv_time)

    val restrictedBadge: View? = view.findViewById(R.id.img_restricted)
    val downloadedBadge: View? = view.findViewById(R.id.img_downloaded)

    /** The card's secondary action: the landscape card's action button, else the delete button. */
    val actionView: View? = view.findViewById(R.id.btn_card_action) ?: view.findViewById(R.id.btn_delete)
}
