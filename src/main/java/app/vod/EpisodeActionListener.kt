package app.vod

import android.view.View
import com.telsara.app.providers.Episode

/**
 * Click on one episode row of EpisodeAdapter: mode 0 is the row itself (the adapter's
 * onEpisodeClick), mode 1 its download button (onDownloadClick).
 */
class EpisodeActionListener(
    private val adapter: EpisodeAdapter,
    private val episode: Episode,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (mode == 0) {
            adapter.onEpisodeClick(episode)
        } else {
            adapter.onDownloadClick(episode)
        }
    }
}
