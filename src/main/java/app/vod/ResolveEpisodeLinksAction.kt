/*
 * Starts link resolution for one episode: it puts a status line on the fragment, then launches the
 * loading coroutine on the IO dispatcher.
 */
package app.vod

import androidx.lifecycle.lifecycleScope
import app.db.tasks.LinkLoadCoroutine
import com.telsara.app.providers.Episode
import com.telsara.app.providers.LoadResponse
import com.telsara.app.ui.movies.MovieDetailsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResolveEpisodeLinksAction(
    private val fragment: MovieDetailsFragment,
    private val episodeName: String,
    private val episode: Episode,
    private val loadResponse: LoadResponse,
) : Function0<Unit> {

    override fun invoke() {
        fragment.setStatus("Resolving links for Episode $episodeName\u2026")
        // Because it runs in lifecycleScope, the load is cancelled once the fragment's lifecycle
        // is destroyed.
        fragment.lifecycleScope.launch(
            Dispatchers.IO,
            block = LinkLoadCoroutine(fragment, episode, episodeName, loadResponse)
        )
    }
}
