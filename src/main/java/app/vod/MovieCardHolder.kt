/*
 * Holds the poster, title, quality and rating views of a movie card, looked up once when the
 * holder is built, along with the ContentAdapter passed in.
 */
package app.vod

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.ui.ContentAdapter

class MovieCardHolder(
    val listener: ContentAdapter,
    view: View
) : RecyclerView.ViewHolder(view) {

    val poster: ImageView = view.findViewById(R.id.img_poster)
    val title: TextView = view.findViewById(R.id.tv_title)
    val quality: TextView = view.findViewById(R.id.tv_quality)
    val rating: TextView = view.findViewById(R.id.tv_rating)
}
