/*
 * An on-demand video player activity built on the ExoPlayer held in exoPlayer, which every player
 * action reads and skips when it is null. It tracks series and episode state, subtitle entries and
 * season data for the player and its drawer. Its context is always forced to an English locale.
 * Watch progress is read on the main thread and written to the database on an IO coroutine.
 * Removing an external subtitle clears its files and preferences, turns off text tracks and
 * reloads the current URL at the same position.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.telsara.app.R
import com.telsara.app.providers.TvType
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@UnstableApi
class VodPlayerActivity : AppCompatActivity() {

    private var exoPlayer: ExoPlayer? = null

    private var isSeries: Boolean = false
    private var episodeIndex: Int = 0
    /**
     * While true, savePlaybackProgress returns without saving anything.
     */
    private var episodeChanging: Boolean = false


    private var pendingSeekOffset: Int = 0

    private var currentTitle: String = ""
    private var currentMediaItem: MediaItem? = null
    private var currentUrl: String? = null

    private var bufferProgress: Float = 0f
    private var brightnessProgress: ProgressBar? = null
    private var autoNextJob: Job? = null

    /**
     * Reassigned as a filtered copy rather than changed in place. removeExternalSubtitle drops
     * every entry whose name contains "External".
     */
    private var subtitleTracks: MutableList<SubtitleEntry> = mutableListOf()


    private var tvType: TvType? = null


    private var seasons: MutableList<SeasonItem> = mutableListOf()
    /**
     * The spinner selection is restored from this index, clamped to the season range. The listener
     * ignores a reselection of this index.
     */
    private var lastSeasonIndex: Int = 0
    private var drawerLayout: DrawerLayout? = null
    private var seasonSpinner: Spinner? = null
    private var categoryTitleView: TextView? = null
    private var pendingSeekMs: Int = 0


    companion object { internal lateinit var logger: ConstantsHolder }


    private lateinit var playerSettings: LazyHolder

    /**
     * Deletes the plain and gzipped forms of both the processed and raw subtitle files, plus the
     * stored URL and offset preferences. With no content id it does nothing. With no currentUrl it
     * returns after clearing, without reloading the item or showing the toast.
     */
    fun removeExternalSubtitle() {
        val contentId = getCurrentContentId() ?: return
        val file = getExtSubFile(contentId, false)
        val fileGz = getExtSubFile(contentId, true)
        val rawFile = getRawExtSubFile(contentId, false)
        val rawFileGz = getRawExtSubFile(contentId, true)
        if (file.exists()) file.delete()
        if (fileGz.exists()) fileGz.delete()
        if (rawFile.exists()) rawFile.delete()
        if (rawFileGz.exists()) rawFileGz.delete()
        applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("vod_ext_sub_url_$contentId")
            .remove("vod_ext_sub_offset_$contentId")
            .apply()
        subtitleTracks = subtitleTracks.filterNot { it.name.contains("External") }.toMutableList()
        exoPlayer?.let { p ->
            try {
                // Clears text overrides and disables the text type so no subtitle track stays
                // selected. A failure here is reported rather than thrown, so the reload below
                // still runs.
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            } catch (e: Throwable) { CrashReporter.report(e) }
        }
        // A negative position falls back to 0, so the reload starts at the beginning instead of at
        // an invalid offset.
        val pos = exoPlayer?.currentPosition?.takeIf { it >= 0L } ?: 0L
        val url = currentUrl ?: return
        val item = buildMediaItem(url)
        exoPlayer?.setMediaItem(item, pos)
        exoPlayer?.prepare()
        Toast.makeText(this, "External subtitle removed", Toast.LENGTH_SHORT).show()
    }

    /**
     * All player and intent values are read before the coroutine is launched, because ExoPlayer
     * must be accessed from its application thread.
     */
    fun savePlaybackProgress() {
        if (episodeChanging) return
        val p = exoPlayer ?: return
        val positionMs = p.currentPosition
        val durationMs = p.duration
        val title = currentTitle
        val isOffline = intent.getBooleanExtra("extra_offline", false)
        // The progress key comes from movie_url, then vod_url, then extra_content_id. If none is
        // present, nothing is saved.
        val rawUrl = intent.getStringExtra("movie_url")
            ?: intent.getStringExtra("vod_url")
            ?: intent.getStringExtra("extra_content_id")
            ?: return
        // Offline entries are stored under a prefixed key, so "abc" becomes "offline:abc" and is
        // kept separate from the streamed entry.
        val movieUrl = if (isOffline) "offline:$rawUrl" else rawUrl
        val posterUrl = intent.getStringExtra("poster_url")
        val series = isSeries
        val (season, episode) = getSeasonEpisode()
        // A movie is always saved as Movie. A series with no type, or one marked Movie, is saved
        // as TvSeries. Otherwise the stored tvType is kept.
        val resolvedTvType = when {
            !series -> TvType.Movie
            tvType == null || tvType == TvType.Movie -> TvType.TvSeries
            else -> tvType!!
        }
        val epIndex = episodeIndex
        val subtitleIdx = getSelectedTrackPosition(p, C.TRACK_TYPE_TEXT)
        val audioIdx = getSelectedTrackPosition(p, C.TRACK_TYPE_AUDIO)
        val videoIdx = getSelectedTrackPosition(p, C.TRACK_TYPE_VIDEO)
        val totalMs = durationMs
        val watchedMs = positionMs
        // An empty title skips the save even though every value above has already been read.
        if (title.isEmpty()) return
        lifecycleScope.launch(Dispatchers.IO) {
            DatabaseHelper.saveWatchProgress(
                context = this@VodPlayerActivity,
                movieUrl = movieUrl,
                posterUrl = posterUrl,
                title = title,
                isSeries = series,
                season = season,
                episode = episode,
                tvType = resolvedTvType,
                episodeIndex = epIndex,
                positionMs = watchedMs,
                durationMs = totalMs,
                audioTrackIndex = audioIdx,
                videoTrackIndex = videoIdx,
                subtitleTrackIndex = subtitleIdx
            )
        }
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // The locale is set on the incoming override so that later configuration changes stay
        // English as well.
        overrideConfiguration?.setLocale(Locale.ENGLISH)
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun attachBaseContext(newBase: Context) {
        val base = newBase.unwrapContext()
        // The base configuration is copied rather than edited. Locale.ENGLISH also gives a
        // left-to-right layout direction.
        val config = Configuration(base.resources.configuration).apply {
            setLocale(Locale.ENGLISH)
            setLayoutDirection(Locale.ENGLISH)
        }
        super.attachBaseContext(base.createConfigurationContext(config))
    }

    fun seekBy(ms: Long) {
        val player = exoPlayer ?: return
        val duration = player.duration
        // The lower bound is always 0. The upper bound applies only when the duration is known.
        // For example, position 590000 plus 30000 with duration 600000 seeks to 600000.
        val target = (player.currentPosition + ms).coerceAtLeast(0L)
        player.seekTo(if (duration > 0) target.coerceAtMost(duration) else target)
    }

    fun applyDrawerWindow(dialog: Dialog) {
        val window = dialog.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dm = resources.displayMetrics
        val wp = window.attributes
        // The width is 60% of the screen, clamped to 300–380 dp. For example, 1920 px at density 2
        // gives 1152, which is clamped to 760.
        wp.width = (dm.widthPixels * 0.60f).toInt().coerceIn((300 * dm.density).toInt(), (380 * dm.density).toInt())
        wp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = wp
        window.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
        window.setWindowAnimations(R.style.PlayerSettingsDrawerAnim)
    }


    fun updateSeasonSpinner() {
        // With no seasons, a plain "Episodes" title replaces the spinner, and the list is still
        // refreshed.
        if (seasons.isEmpty()) {
            seasonSpinner?.visibility = android.view.View.GONE
            categoryTitleView?.text = "Episodes"
            categoryTitleView?.visibility = android.view.View.VISIBLE
            refreshChannelList()
            return
        }

        seasonSpinner?.visibility = android.view.View.VISIBLE
        categoryTitleView?.visibility = android.view.View.GONE

        val labels = seasons.map { "Season ${it.number}" }
        val adapter = ArrayAdapter(this, R.layout.simple_spinner_item_white, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        seasonSpinner?.adapter = adapter


        // The listener is detached before setSelection, so the programmatic selection cannot act
        // as a user choice.
        seasonSpinner?.onItemSelectedListener = null

        seasonSpinner?.setSelection(lastSeasonIndex.coerceIn(0, seasons.lastIndex), false)


        seasonSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // Reselecting the current season does nothing.
                if (position == lastSeasonIndex) return

                if (seasons.isNotEmpty() && position in seasons.indices) {
                    lastSeasonIndex = position

                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The list is refreshed after the spinner has been rebuilt, so it matches the restored
        // season.
        refreshChannelList()
    }

}
