package app.vod

import android.view.View
import com.telsara.app.providers.SearchResponse

/**
 * Long click on a MoviesAdapter card: the secondary action (the one the card's action view
 * offers), for TV where the action view is hidden. MoviesAdapter sets it only when a secondary
 * listener exists.
 */
class ItemLongClickListener(
    private val adapter: MoviesAdapter,
    private val item: SearchResponse
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        adapter.secondaryListener?.invoke(item)
        return true
    }
}
