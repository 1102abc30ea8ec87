package playback

import com.telsara.app.providers.Episode

/**
 * What the details screen hands to the player it opens: the title's episode list, the episode
 * picked and the title's page URL. The players clear it when they finish.
 */
object PlaybackState {
    @JvmField
    var episodes: List<Episode> = emptyList()

    @JvmField
    var currentEpisodeData: String = ""

    @JvmField
    var movieUrl: String = ""
}
