package app.vod

import android.view.View
import com.telsara.app.providers.SearchResponse

/**
 * Click on a MoviesAdapter card: kind 0 a channel card and kind 2 a poster card go to the
 * adapter's primary listener; kind 1, the card's action view, goes to its secondary listener.
 */
class ItemClickListener(
    private val adapter: MoviesAdapter,
    private val item: SearchResponse,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            1 -> adapter.secondaryListener?.invoke(item)
            else -> adapter.primaryListener(item)
        }
    }
}
