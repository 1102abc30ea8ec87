/*
 * Runs video-on-demand playback around an ExoPlayer and a PlayerView, and keeps the overlay
 * controls in step with the content. Subtitle look comes from SubtitlePrefs and is applied to the
 * view's SubtitleView. Subtitle tracks are read or downloaded on the IO dispatcher and handed to
 * the player on the main thread. For series, the seasons list and three indexes decide which
 * episode buttons are shown, how D-pad focus moves, and which episodes fill channelListView.
 * playerView and channelListView are lateinit, so they must be assigned before any method here
 * runs.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import settings.SubtitlePrefs
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@UnstableApi
class VodPlayerActivity : AppCompatActivity() {

    /**
     * Null until a player exists; loadSubtitles does nothing while it is null.
     */
    private var exoPlayer: ExoPlayer? = null

    private var contentView: View? = null
    private var autoNextCountdownView: View? = null
    private var captionsButton: View? = null

    private var backButton: View? = null
    private var aspectRatioButton: View? = null

    private var backButton2: ImageButton? = null
    private var audioMenuView: View? = null

    private var prevEpisodeButton: View? = null
    private var nextEpisodeButton: View? = null

    private var subtitleDialog: Dialog? = null

    /**
     * Must be non-null for loadSubtitles to act, and is passed on to setSubtitleByFile.
     */
    private var currentUrl: String? = null

    private var playbackSpeed = 0f

    private var playerController: VodPlayerController? = null

    /**
     * Holds the subtitle-loading coroutine; each loadSubtitles call cancels it first, so a newer
     * request replaces an older one still running.
     */
    private var autoNextJob: Job? = null

    private lateinit var playerView: PlayerView

    private lateinit var channelListView: RecyclerView

    private var isSeries = false

    /**
     * currentSeasonIndex and currentItemIndex point at the playing episode, while lastSeasonIndex
     * picks the season whose episodes are listed.
     */
    private var seasons: List<Season> = emptyList()

    private var currentSeasonIndex = 0
    private var currentItemIndex = 0
    private var lastSeasonIndex = 0

    private var locale: Locale? = null

    private var selectedSubtitleIndex = 0

    fun applySubtitleStyle() {
        val fontScale = SubtitlePrefs.getTextScale(this)
        // Stored as an ARGB int; defaults to white
        val textColor = SubtitlePrefs.getPrefs(this).getInt("vod_sub_color", 0xFFFFFFFF.toInt())
        val textOpacity = SubtitlePrefs.getTextOpacity(this)
        // Only RGB is kept from the stored color, and alpha comes from opacity (0..1), e.g. 0.75 *
        // 255 gives 191; coerceIn clamps values outside the range.
        val textColorArgb = Color.argb(
            ((textOpacity * 255).toInt()).coerceIn(0, 255),
            Color.red(textColor), Color.green(textColor), Color.blue(textColor)
        )
        // The default is transparent black, but its alpha is replaced by bgOpacity as well.
        val bgColor = SubtitlePrefs.getPrefs(this).getInt("vod_sub_bg_color", 0x00000000)
        val bgOpacity = SubtitlePrefs.getBackgroundOpacity(this)
        val bgArgb = Color.argb(
            ((bgOpacity * 255).toInt()).coerceIn(0, 255),
            Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor)
        )
        val edgeType = SubtitlePrefs.getPrefs(this).getInt("vod_sub_edge_type", CaptionStyleCompat.EDGE_TYPE_NONE)
        val edgeColor = SubtitlePrefs.getPrefs(this).getInt("vod_sub_edge_color", 0xFF000000.toInt())
        val fontFamily = SubtitlePrefs.getPrefs(this).getString("vod_sub_font_family", "default") ?: "default"

        // Any font name other than these three falls back to Typeface.DEFAULT.
        val typeface = when (fontFamily) {
            "sans-serif" -> Typeface.SANS_SERIF
            "serif"      -> Typeface.SERIF
            "monospace"  -> Typeface.MONOSPACE
            else         -> Typeface.DEFAULT
        }

        // If the view has no SubtitleView, no style or padding is applied.
        playerView.subtitleView?.let { subView ->
            subView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * fontScale)
            // The window color is always transparent, so only the cue background takes the stored
            // color.
            subView.setStyle(
                CaptionStyleCompat(
                    textColorArgb,
                    bgArgb,
                    Color.TRANSPARENT,
                    edgeType,
                    edgeColor,
                    typeface
                )
            )
            val verticalPosition = SubtitlePrefs.getVerticalPosition(this)
            val screenHeight = resources.displayMetrics.heightPixels
            // verticalPosition is a percentage of 40% of screen height, e.g. 1080 px at 50 gives
            // 216 px of bottom padding.
            val bottomPadding = (screenHeight * 0.4f * (verticalPosition / 100f)).toInt()
            subView.setPadding(subView.paddingLeft, subView.paddingTop, subView.paddingRight, bottomPadding)
        }
    }

    fun updateFocusChain() {
        // Builds a left/right D-pad chain in list order, e.g. visible A,B,C gives A<->B<->C, with
        // A's left and C's right pointing to themselves so focus stops at the ends.
        fun linkItems(items: List<View>) {
            // Hidden or non-focusable views are skipped, so focus never lands on them.
            val visible = items.filter { it.visibility == View.VISIBLE && it.isFocusable }
            if (visible.isEmpty()) return
            val first = visible.first()
            val last = visible.last()
            first.nextFocusLeftId = first.id
            last.nextFocusRightId = last.id
            visible.zipWithNext().forEach { (left, right) ->
                left.nextFocusRightId = right.id
                right.nextFocusLeftId = left.id
            }
        }
        // Both rows are chained separately and no links are made between them.
        linkItems(listOfNotNull(contentView, autoNextCountdownView, captionsButton, backButton2, audioMenuView))
        val pipButton = playerView.findViewById<View>(R.id.btn_pip)
        val downloadsQueueButton = playerView.findViewById<View>(R.id.btn_downloads_queue)
        linkItems(listOfNotNull(backButton, aspectRatioButton, pipButton, downloadsQueueButton))
    }

    fun loadSubtitles(track: SubtitleEntry, index: Int, userInitiated: Boolean) {
        val url = track.url

        val player = exoPlayer ?: return
        val contentUrl = currentUrl ?: return
        // With no content id, the absolute hash of the subtitle URL names the download directory.
        val contentId = getCurrentContentId() ?: abs(url.hashCode()).toString()
        val safeDirName = sanitizeFileName(contentId)

        autoNextJob?.cancel()

        // A "file:" scheme or an absolute path is read from disk and never downloaded.
        val isLocal = url.startsWith("file:", ignoreCase = true) || url.startsWith("/")

        if (isLocal) {
            autoNextJob = lifecycleScope.launch(Dispatchers.IO) {
                val localFile = File(url.removePrefix("file:"))
                if (localFile.exists()) {
                    val (mimeType, _) = detectSubtitleTypeFromPayload(localFile)
                    withContext(Dispatchers.Main) {
                        setSubtitleByFile(player, localFile, mimeType, contentUrl)
                    }
                } else {
                    withContext(Dispatchers.Main) { showMessage("File not found: $url") }
                }
            }
            return
        }

        // Only user requests show a progress message; local loads show none.
        if (userInitiated) showMessage("Loading subtitles...")
        autoNextJob = lifecycleScope.launch(Dispatchers.IO) {
            // downloadSubtitle returns null on failure, which leads to the error message below.
            val file = downloadSubtitle(url, safeDirName)
            withContext(Dispatchers.Main) {
                if (file != null) {
                    val (mimeType, _) = detectSubtitleTypeFromPayload(file)
                    setSubtitleByFile(player, file, mimeType, contentUrl)
                } else {
                    showMessage("Failed to load subtitles")
                }
            }
        }
    }

    fun refreshChannelList() {
        // Update nav buttons visibility and focus
        val rew = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_rew)
        val ffwd = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_ffwd)

        if (isSeries && seasons.isNotEmpty()) {
            // True unless the first episode of the first season plays.
            val hasPrev = currentItemIndex > 0 || currentSeasonIndex > 0
            // False only on the last episode of the last season, e.g. one season of 10 episodes at
            // index 9.
            val hasNext = currentSeasonIndex < seasons.size &&
                (currentItemIndex < seasons[currentSeasonIndex].episodes.lastIndex || currentSeasonIndex < seasons.lastIndex)

            if (hasPrev) {
                prevEpisodeButton?.visibility = View.VISIBLE
                // Link left side
                rew?.nextFocusLeftId = R.id.btn_prev_episode
            } else {
                prevEpisodeButton?.visibility = View.GONE
                rew?.nextFocusLeftId = View.NO_ID
            }

            if (hasNext) {
                nextEpisodeButton?.visibility = View.VISIBLE
                // Link right side
                ffwd?.nextFocusRightId = R.id.btn_next_episode
            } else {
                nextEpisodeButton?.visibility = View.GONE
                ffwd?.nextFocusRightId = View.NO_ID
            }
        } else {
            prevEpisodeButton?.visibility = View.GONE
            nextEpisodeButton?.visibility = View.GONE
            rew?.nextFocusLeftId = View.NO_ID
            ffwd?.nextFocusRightId = View.NO_ID
        }

        // The list shows the lastSeasonIndex season, which may differ from the playing one, and is
        // empty when that index is out of range.
        val currentSeason = if (seasons.isNotEmpty() && lastSeasonIndex < seasons.size) seasons[lastSeasonIndex] else null
        val episodes = currentSeason?.episodes ?: emptyList()
        // -1 is passed when the playing indexes are out of range.
        val currentEpNumber = if (seasons.isNotEmpty() && currentSeasonIndex < seasons.size && currentItemIndex < seasons[currentSeasonIndex].episodes.size) {
            seasons[currentSeasonIndex].episodes[currentItemIndex].ep
        } else -1
        val currentSnNumber = if (seasons.isNotEmpty() && currentSeasonIndex < seasons.size) {
            seasons[currentSeasonIndex].season
        } else -1
        channelListView.adapter = ChannelAdapter(this, episodes, currentEpNumber, currentSnNumber)
        // Scroll to the playing item if it's in the visible season
        if (lastSeasonIndex == currentSeasonIndex && currentItemIndex in 0 until episodes.size) {
            channelListView.scrollToPosition(currentItemIndex)
        } else {
            // When another season is being browsed, position 0 is used instead.
            if (episodes.isNotEmpty()) channelListView.scrollToPosition(0)
        }
    }

    companion object {
        /**
         * lateinit, so reading it before assignment throws UninitializedPropertyAccessException.
         */
        lateinit var prefs: q9.i_2
    }
}
