/*
 * Runs full-screen live TV playback on the shared ExoPlayer kept in LivePlayerManager. A side drawer
 * lists categories and channels, and the controls offer per-channel server, audio, quality and
 * aspect-ratio choices, volume and brightness swipes, D-pad and media-key navigation, and
 * picture-in-picture. Channel data comes in through parseIntent (from PlaylistManager, a disk
 * cache or intent extras) or from LiveRepository one category at a time. It is kept as parallel
 * lists indexed by channel position, so every channel* list is expected to line up with
 * channelUrls. Each playback start builds its media source inside a cancellable coroutine held in
 * currentPlayJob. The lifecycle callbacks attach, detach, pause or release the shared player
 * depending on whether the activity is finishing, going back or in picture-in-picture.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.telsara.app.MainActivity
import com.telsara.app.MyApplication
import com.telsara.app.R
import com.telsara.app.api.LiveRepository
import com.telsara.app.model.Category
import com.telsara.app.util.AnalyticsHelper
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.channels.FavoriteChannel
import com.telsara.app.util.FavoriteManager
import app.channels.NetworkHelper
import app.channels.LivePlayerManager
import app.channels.LivePlaylistPayload
import app.playlist.PlaylistManager
import app.channels.MediaSourceBuilder
import com.telsara.app.util.PreferenceManager
import locale.LocaleWrapper

/**
 * All playback and list state lives on the activity itself. The adapters and watchers created here
 * (LocalChannelAdapter, GroupHeaderViewHolder, AudioTrackAdapter, QualityOptionAdapter, ServerAdapter)
 * receive this instance, so public members may be read or changed from outside this file, and
 * their list-alignment rules must hold after any edit.
 */
@UnstableApi
class LocalPlayerActivity : AppCompatActivity() {
    companion object {
        /**
         * Boolean extra. When it is true and the API level is at least O, onCreate enters
         * picture-in-picture after controls and intent data are set up but before initializePlayer
         * starts the stream.
         */
        const val EXTRA_AUTO_PIP = "auto_pip"
        const val EXTRA_CHANNEL_INDEX = "channel_index"

        /** The external audio dialog's Save: stores the URL and offset for the channel and turns it on. */
        fun saveExternalAudio(urlInput: EditText?, activity: LocalPlayerActivity, channelId: Int, dialog: Dialog, v: View) { activity.apply {
            val url = urlInput?.text?.toString()?.trim() ?: ""
            // A blank URL is refused with a toast and the dialog stays open.
            if (url.isBlank()) {
                Toast.makeText(this, "Please enter a URL", Toast.LENGTH_SHORT).show()
                return
            }
            applicationContext.getSharedPreferences("telsara_prefs", MODE_PRIVATE).edit()
                .putString("live_ext_audio_url_$channelId", url).apply()
            val offset = externalAudioOffsetMs
            applicationContext.getSharedPreferences("telsara_prefs", MODE_PRIVATE).edit()
                .putLong("live_ext_audio_offset_$channelId", offset).apply()
            setExternalAudioActive(true)
            setupExternalAudioForCurrentChannel()
            Toast.makeText(this, "External audio saved", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        } }

        /**
         * The security-block dialog's exit: the dialog is closed, every activity in the task is
         * finished and the process exits, as the Exit button of showSecurityBlockedDialog does.
         */
        fun exitAfterSecurityBlock(dialog: AlertDialog, activity: LocalPlayerActivity, v: View) {
            dialog.dismiss()
            activity.finishAffinity()
            System.exit(0)
        }
    }

    /**
     * Assigned in onCreate after setContentView. These views can only be used once that has run.
     */
    lateinit var playerView: PlayerView
    lateinit var loadingSpinner: ProgressBar
    lateinit var errorText: TextView

    /**
     * Found inside the PlayerView controller layout by setupPlayerControls and null before it.
     * updatePlayerTitle therefore writes to them with safe calls.
     */
    private var tvPlayerTitle: TextView? = null
    private var tvPlayerLogo: ImageView? = null

    /**
     * Found in the controller layout by setupPlayerControls. Next and Prev are also clicked
     * programmatically by the key handler and by category wrap-around, so their click listeners
     * carry most channel-to-channel navigation.
     */
    private var btnNext: ImageButton? = null
    private var btnPrev: ImageButton? = null
    private var btnServer: ImageButton? = null
    private var btnList: ImageButton? = null
    private var btnBack: ImageButton? = null
    private var btnAudio: ImageButton? = null
    private var btnQuality: ImageButton? = null
    private var btnAspectRatio: ImageButton? = null

    // Brightness/Volume Control
    private var layoutBrightness: View? = null
    /**
     * Slider overlays shown only while a vertical swipe is past its dead zone and hidden again on
     * ACTION_UP or ACTION_CANCEL. Their progress is on a 0 to 100 scale.
     */
    private var progressBrightness: ProgressBar? = null
    private var layoutVolume: View? = null
    private var progressVolume: ProgressBar? = null
    private var btnFavorite: ImageButton? = null
    /**
     * Starting levels captured at ACTION_DOWN. Every ACTION_MOVE derives the new level from these
     * plus the total distance since touch-down, so moves never compound on each other.
     */
    private var startBrightness: Float = 0f
    private var startVolume: Int = 0
    private var touchStartX: Float = 0f
    private var touchStartY: Float = 0f
    /**
     * Chosen once per gesture at ACTION_DOWN, so a swipe that drifts across the middle of the
     * screen keeps controlling what it started on.
     */
    private var isVolumeControl: Boolean = false
    /**
     * Tracks whether the current channel id is in the saved favorites. checkFavoriteStatus
     * refreshes it and the favorite button toggles it, and its value decides whether a tap adds or
     * removes.
     */
    private var isFavorite: Boolean = false

    // Drawer
    lateinit var drawerLayout: DrawerLayout
    private var btnCloseDrawer: ImageView? = null
    lateinit var categoryListView: RecyclerView
    lateinit var channelListView: RecyclerView
    private var categoryTitle: TextView? = null

    /**
     * Search field parts. clearSearch sets isSearchActive to false, and the divider focus
     * listeners and the Back key handling in the drawer read it to decide colour and whether Back
     * clears the search first.
     */
    var searchEditText: EditText? = null
    var btnClearSearch: ImageView? = null
    var searchDivider: View? = null
    var isSearchActive: Boolean = false

    /**
     * True on devices reporting the leanback feature. On such devices the brightness slider is
     * hidden, every swipe controls volume, the soft keyboard is forced, and the controller pulls
     * D-pad focus onto a button.
     */
    val isTv by lazy {
        packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
    }

    private val audioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Master copy of the current category's channel lists, written by snapshotToMasterLists.
     * restoreMasterLists copies it back into the channel* lists, and updateChannelServers edits it
     * by channel id so that server changes survive a restore.
     */
    var allChannelUrls = listOf<String>()
    var allChannelNames = listOf<String>()
    var allChannelLogos = listOf<String>()
    var allChannelIds = listOf<Int>()
    var allChannelServerLists = listOf<List<String>>()
    var allChannelServerLabels = listOf<List<String>>()
    var allChannelHeaders = listOf<List<Map<String, String>>>()
    var allChannelDrmKeyIds = listOf<String?>()
    var allChannelDrmKids = listOf<String?>()
    var allChannelDrmKeys = listOf<String?>()
    var allChannelDrmTypes = listOf<String?>()
    var allChannelDrmLicenseUrls = listOf<String?>()

    // API
    private val liveRepository = LiveRepository()

    // Playback State
    private var currentPlayJob: Job? = null
    /**
     * currentChannelIndex is a position in the working channel* lists, not in the master lists.
     * currentServerIndex is a position in that channel's server list and also selects the matching
     * entry of its header list.
     */
    var currentChannelIndex = 0
    var currentServerIndex = 0
    /**
     * Working parallel lists for the channels shown in the drawer. Index i of every list describes
     * the same channel, and channelUrls[i] is the first server of channelServerLists[i] or an
     * empty string.
     */
    var channelUrls = listOf<String>()
    var channelNames = listOf<String>()
    var channelLogos = listOf<String>()
    var channelIds = listOf<Int>()
    var channelServerLists = listOf<List<String>>()
    var channelServerLabels = listOf<List<String>>()
    /**
     * Only parseIntent reads this list, to pick the initial streamUrl. It is not part of the
     * master snapshot, so restoreMasterLists leaves it untouched.
     */
    private var channelTurboUrls = listOf<String?>()
    var channelDrmKeyIds = listOf<String?>()
    var channelDrmKids = listOf<String?>()
    var channelDrmKeys = listOf<String?>()
    var channelDrmTypes = listOf<String?>()
    var channelDrmLicenseUrls = listOf<String?>()
    var channelHeaders = listOf<List<Map<String, String>>>()
    /**
     * Set by parseIntent and proceedToSwitchChannel. initializePlayer plays it, and
     * tryFallbackOrShowError compares it with the fallback URL.
     */
    var streamUrl: String? = null // Initial stream
    /**
     * Compared by id rather than position, so that after a category or search change the new list
     * can find, scroll to and focus the channel that is playing. A value of -1 means nothing is
     * identified as playing.
     */
    var playingChannelId: Int = -1 // Tracks which channel is actually playing
    /**
     * Set to true each time a new media source starts loading, in initializePlayer, playServerUrl
     * and proceedToSwitchChannel.
     */
    var isChannelSwitching = false
    /**
     * Timestamp of the latest category load, also handed to ChannelListAdapter. A repository
     * response is applied only while this still equals the token captured when that request was
     * made.
     */
    var channelListToken = 0L
    /**
     * Incremented by every switchChannel call. The interstitial callback proceeds only if its
     * captured value is still the latest. For example, tapping channel 3 and then channel 4 before
     * the first callback fires makes the tokens 1 and 2, so the callback for channel 3 sees 1 != 2
     * and is ignored.
     */
    private var switchToken = 0L
    /**
     * Working offset in the external audio dialog. It changes in 100 ms steps and is pushed to
     * LivePlayerManager immediately, but it is only written to preferences when Save is pressed.
     */
    private var externalAudioOffsetMs = 0L
    private var headersJson: String? = null
    /**
     * Set by onBackPressed and cleared in onResume. While it is true, onUserLeaveHint skips
     * picture-in-picture and onDestroy does not release the shared player.
     */
    private var isNavigatingBack = false

    // Categories
    var categories = listOf<Category>()
    /**
     * Index into categories, where the Favorites entry sits at 0. A value of -1 means no category
     * is selected, and then Next and Prev wrap within the current channel list instead of moving
     * across categories.
     */
    var selectedCategoryIndex = -1
    /**
     * Taken from the "category_id" extra in parseIntent. It is resolved into selectedCategoryIndex
     * once fetchCategories has the list.
     */
    private var initialCategoryId: Int = -1 // Category to view on open
    /**
     * Sentinel id that loadChannelsForCategory and the favorite button use to recognise the local
     * favorites category.
     */
    private val FAVORITES_CATEGORY_ID = -999

    /**
     * Builds a new Category on every access, so the favorites category must be recognised by
     * FAVORITES_CATEGORY_ID and never by object identity.
     */
    private val FAVORITES_CATEGORY: Category
        get() = Category(FAVORITES_CATEGORY_ID, "\u2b50 Favorites", null, null, 0)

    // Quality Persistence
    var selectedVideoHeight = -1 // Stores the user's chosen quality (e.g. 480, 720)

    /**
     * Every new playback start resets retryCount and removes pending callbacks on retryHandler, so
     * a retry queued for an earlier stream never re-prepares a newer one. retryRunnable
     * re-prepares whatever media the shared player currently holds and resumes play.
     */
    var retryCount = 0
    val retryHandler = Handler(Looper.getMainLooper())
    val retryRunnable = Runnable {
        val player = getPlayer() ?: return@Runnable
        player.prepare()
        player.playWhenReady = true
    }
    val MAX_RETRIES = 2
    /**
     * Ids whose server details were fetched by enrichChannelDetailsForCurrentChannel or arrived
     * with full server data from a category load. Enrichment skips these, so each channel is
     * fetched at most once while the activity lives.
     */
    private val detailsFetchedForIds = mutableSetOf<Int>()
    /**
     * Reset to 0 by initializePlayer and by playServerUrl unless the call is itself a MIME retry.
     */
    var mimeTypeRetryCount = 0

    /**
     * Added to the shared player whenever a media source is set, and removed before each switch,
     * in onStop and in onDestroy unless picture-in-picture is active. Its playback state, playing
     * and error handling (retries, next server, error message) are LocalPlayerListener's.
     */
    val playerListener = object : LocalPlayerListener(this) {
        override fun onTracksChanged(tracks: Tracks) {
            // Force audio track to stay enabled
            ensureAudioEnabled()
        }
    }

    /**
     * Wraps the base context with LocaleWrapper before any resource of this activity is resolved.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase))
    }

    /**
     * Setup order matters. The views are looked up before gestures and search are wired. Controls
     * are found before parseIntent, which writes to the title and server button. The player starts
     * only after parseIntent has set streamUrl and the lists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns before setContentView, so only the blocking dialog is shown and none of the
        // views or the player are set up.
        if (MyApplication.isSecurityBlocked) {
            showSecurityBlockedDialog()
            return
        }

        // Locks to either landscape orientation and keeps the screen on for the whole playback
        // session.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_local_player)

        hideSystemUI()

        drawerLayout = findViewById(R.id.drawer_layout)
        playerView = findViewById(R.id.player_view)
        loadingSpinner = findViewById(R.id.loading_spinner)
        errorText = findViewById(R.id.error_text)
        channelListView = findViewById(R.id.rv_channel_list)
        categoryListView = findViewById(R.id.rv_category_list)
        categoryTitle = findViewById(R.id.tv_category_title)

        layoutBrightness = findViewById(R.id.layout_brightness_slider)
        progressBrightness = findViewById(R.id.progress_brightness)
        layoutVolume = findViewById(R.id.layout_volume_slider)
        progressVolume = findViewById(R.id.progress_volume)

        // TV hides the brightness overlay, and setupGestures also routes every swipe to volume
        // when isTv is true.
        if (isTv) {
            layoutBrightness?.visibility = View.GONE
        }

        searchEditText = findViewById(R.id.et_search_channel)
        btnClearSearch = findViewById(R.id.btn_clear_search)
        searchDivider = findViewById(R.id.search_divider)

        // setupGestures attaches to playerView and setupSearch to the search views, so both must
        // run after the findViewById calls above.
        setupGestures()
        setupSearch()

        channelListView.layoutManager = LinearLayoutManager(this)
        categoryListView.layoutManager = LinearLayoutManager(this)

        // With no item animator, adapter changes in the channel list are drawn without change
        // animations.
        channelListView.itemAnimator = null

        btnCloseDrawer = findViewById(R.id.btn_close_drawer)
        btnCloseDrawer?.setOnClickListener { drawerLayout.closeDrawer(GravityCompat.START) }

        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            override fun onDrawerOpened(drawerView: View) {
                // Force focus to list with delay to ensure smooth animation
                channelListView.postDelayed({ focusChannelList() }, 50)
            }

            // Restores immersive mode after the drawer closes.
            override fun onDrawerClosed(drawerView: View) {
                hideSystemUI()
            }

            override fun onDrawerStateChanged(newState: Int) {}
        })

        // Must come before parseIntent, which calls updatePlayerTitle and updateServerButtonTint.
        // Those write to the controller views that are found here.
        setupPlayerControls()
        parseIntent()

        if (intent.getBooleanExtra(EXTRA_AUTO_PIP, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }

        // fetchCategories runs last and fills the drawer asynchronously. Playback does not wait
        // for it.
        initializePlayer()
        fetchCategories()
    }

    /**
     * Turns a Dialog into a right-hand side panel: transparent background, height wrapping its
     * content, and width at 60% of the screen clamped to 300 to 380 dp. For example, a 1920 px
     * wide screen at density 2.0 gives 1152 px, which is clamped into 600 to 760 px and ends up as
     * 760 px.
     */
    private fun applyDrawerWindow(dialog: Dialog) {
        val dialogWindow = dialog.window ?: return
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val displayMetrics = resources.displayMetrics
        val density = displayMetrics.density
        val attributes = dialogWindow.attributes
        attributes.width = (displayMetrics.widthPixels * 0.6f).toInt()
            .coerceIn((300 * density).toInt(), (380 * density).toInt())
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialogWindow.attributes = attributes
        dialogWindow.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
        dialogWindow.setWindowAnimations(R.style.PlayerSettingsDrawerAnim)
    }

    /**
     * Re-applies the user's chosen height to the tracks now on offer. It returns at once when
     * there is no player or no preference.
     */
    fun applyPersistentQuality() {
        val player = getPlayer() ?: return
        if (selectedVideoHeight <= 0) return
        val videoGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO && it.isSupported }
        var applied = false
        for (group in videoGroups) {
            for (trackIndex in 0 until group.length) {
                // The first supported video track whose height equals selectedVideoHeight wins.
                // The override pins that single track within its group.
                if (group.getTrackFormat(trackIndex).height == selectedVideoHeight) {
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(trackIndex)))
                        .build()
                    applied = true
                    break
                }
            }
            if (applied) break
        }
        // When no track has the chosen height, all video overrides are cleared so the player picks
        // the video track by itself.
        if (!applied) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .build()
        }
    }

    /**
     * Creates a cancellable, title-less selection dialog laid out by applyDrawerWindow with the
     * given title. On show it moves focus to the option list so D-pad users land on the options.
     */
    private fun buildDialog(widthFraction: Float, title: String): Dialog {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.dialog_simple_selection)
        applyDrawerWindow(dialog)
        dialog.findViewById<TextView>(R.id.tv_dialog_title)?.text = title
        dialog.findViewById<View>(R.id.btn_close_selection)?.setOnClickListener { dialog.dismiss() }
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.rv_quality_options)
        dialog.setOnShowListener { recyclerView?.requestFocus() }
        return dialog
    }

    /**
     * Suspends while MediaSourceBuilder builds the media source from the URL, one server's headers
     * and the channel's DRM values. The final true argument is passed through unchanged on every
     * call.
     */
    suspend fun buildMediaSourceForCurrentChannel(
        url: String,
        headers: Map<String, String>,
        drmKeyId: String? = null,
        drmKid: String? = null,
        drmKey: String? = null,
        drmType: String? = null,
        drmLicenseUrl: String? = null,
        isMimeRetry: Boolean = false
    ): MediaSource {
        return MediaSourceBuilder.buildMediaSource(
            url, headers, drmKeyId, drmKid, drmKey, drmType, drmLicenseUrl, isMimeRetry, true
        )
    }

    /**
     * Callers pass the server list built from the same playUrls, so header maps line up index by
     * index with servers. currentServerIndex then selects both.
     */
    private fun buildServerHeaders(
        playUrls: List<com.telsara.app.model.live.NetflyPlayUrl>?,
        servers: List<String>
    ): List<Map<String, String>> = MediaSourceBuilder.buildHeaders(playUrls, servers)

    /**
     * Labels must stay the same length and order as servers, because the server dialog shows them
     * side by side.
     */
    private fun buildServerLabels(
        turboUrl: String?,
        playUrls: List<com.telsara.app.model.live.NetflyPlayUrl>?,
        servers: List<String>
    ): List<String> = MediaSourceBuilder.buildServerLabels(this, playUrls, servers)

    private fun buildServerList(
        turboUrl: String?,
        playUrls: List<com.telsara.app.model.live.NetflyPlayUrl>?
    ): List<String> = MediaSourceBuilder.distinctPlayUrls(playUrls)

    /**
     * Reads the saved favorites on every call and sets isFavorite plus the filled or outlined
     * icon. It returns early, leaving the button as it was, when the current index has no channel
     * id.
     */
    fun checkFavoriteStatus() {
        val channelId = channelIds.getOrNull(currentChannelIndex) ?: return
        val favorite = FavoriteManager.getFavorites(this).any { it.id == channelId }
        isFavorite = favorite
        if (favorite) {
            btnFavorite?.setImageResource(R.drawable.ic_favorite_white_24dp)
            btnFavorite?.setColorFilter(ContextCompat.getColor(this, R.color.secondary))
        } else {
            btnFavorite?.setImageResource(R.drawable.ic_favorite_border_white_24dp)
            btnFavorite?.setColorFilter(ContextCompat.getColor(this, android.R.color.white))
        }
    }

    /**
     * Strips every backtick and double quote, then trims. For example, the input " \"logo.png\" "
     * becomes "logo.png".
     */
    private fun clean(value: String): String {
        return value.replace("`", "").replace("\"", "").trim()
    }

    /**
     * Empties both the working and master lists and resets both indexes to 0. It is used when a
     * category turns out empty and no wrap-around to a neighbouring category was requested.
     */
    private fun clearChannelData() {
        channelUrls = emptyList()
        channelNames = emptyList()
        channelLogos = emptyList()
        channelIds = emptyList()
        channelServerLists = emptyList()
        channelServerLabels = emptyList()
        channelTurboUrls = emptyList()
        channelHeaders = emptyList()
        channelDrmKeyIds = emptyList()
        channelDrmKids = emptyList()
        channelDrmKeys = emptyList()
        channelDrmTypes = emptyList()
        channelDrmLicenseUrls = emptyList()
        allChannelUrls = emptyList()
        allChannelNames = emptyList()
        allChannelLogos = emptyList()
        allChannelIds = emptyList()
        allChannelServerLists = emptyList()
        allChannelServerLabels = emptyList()
        allChannelHeaders = emptyList()
        allChannelDrmKeyIds = emptyList()
        allChannelDrmKids = emptyList()
        allChannelDrmKeys = emptyList()
        allChannelDrmTypes = emptyList()
        allChannelDrmLicenseUrls = emptyList()
        currentChannelIndex = 0
        currentServerIndex = 0
    }

    /**
     * The master lists are restored before setupChannelList, so the rebuilt adapter covers the
     * full category again.
     */
    fun clearSearch() {
        searchEditText?.text?.clear()
        btnClearSearch?.visibility = View.GONE
        searchDivider?.setBackgroundColor(Color.parseColor("#2A2A2A"))
        isSearchActive = false
        restoreMasterLists()
        hideKeyboard()
        setupChannelList()
    }

    /**
     * Fetches full details for the current channel once per id, to learn about extra servers. The
     * response is used only if its id matches the requested one and it yields more than one
     * server. Its DRM types and license URLs replace the working entries for that channel.
     */
    fun enrichChannelDetailsForCurrentChannel() {
        val channelId = channelIds.getOrNull(currentChannelIndex) ?: return
        if (!detailsFetchedForIds.contains(channelId)) {
            liveRepository.getChannel(channelId) { channel, _ ->
                if (channel != null && channel.id == channelId) {
                    detailsFetchedForIds.add(channelId)
                    val servers = buildServerList(channel.turboUrl, channel.playUrlList)
                    if (servers.size > 1) {
                        val labels = buildServerLabels(channel.turboUrl, channel.playUrlList, servers)
                        val drmTypes = channel.playUrlList?.map { it.resolveDrmType() }
                        val licenseUrls = channel.playUrlList?.map { it.resolveLicenseUrl() }
                        runOnUiThread {
                            updateChannelServers(channelId, servers, labels, null, drmTypes, licenseUrls)
                        }
                    }
                }
            }
        }
    }

    /**
     * When audio is among the disabled track types, the whole disabled set is replaced with an
     * empty one, so any other disabled types are re-enabled as well.
     */
    fun ensureAudioEnabled() {
        val player = getPlayer() ?: return
        val trackSelectionParameters = player.trackSelectionParameters
        if (trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO)) {
            player.trackSelectionParameters = trackSelectionParameters
                .buildUpon()
                .setDisabledTrackTypes(emptySet())
                .build()
        }
    }

    /**
     * Sorts categories by id, treating a missing id as 0. Each logo is trimmed with quotes and
     * backticks removed. Entries matching the filter are dropped, and Favorites is prepended so it
     * always sits at index 0 of categories.
     */
    private fun fetchCategories() {
        liveRepository.getCategories { list, _ ->
            runOnUiThread {
                val filtered: List<Category> = list?.sortedBy { it.categoryId ?: 0 }
                    ?.map { category ->
                        val logo = (category.logoUrl ?: category.logo)?.trim()
                            ?.replace("`", "")?.replace("\"", "")
                        Category(category.categoryId ?: 0, category.name, logo, logo, 0)
                    }
                    ?.filter { it.id != 650 && !it.name.startsWith("Test") }
                    ?: emptyList()
                val allCategories = listOf(FAVORITES_CATEGORY) + filtered
                categories = allCategories
                // An initial id that is not in the list leaves selectedCategoryIndex at -1, so the
                // title stays unchanged and no category is scrolled to.
                if (initialCategoryId != -1) {
                    val index = allCategories.indexOfFirst { it.id == initialCategoryId }
                    selectedCategoryIndex = index
                    if (index >= 0) {
                        categoryTitle?.text = categories[index].name
                    }
                }
                setupCategoryList()
                if (selectedCategoryIndex >= 0) {
                    categoryListView.scrollToPosition(selectedCategoryIndex)
                }
            }
        }
    }

    /**
     * Falls back to the first row when no category is selected. Focus on the row itself is posted,
     * because its view holder exists only after the scroll has been laid out.
     */
    private fun focusCategoryList() {
        var index = selectedCategoryIndex
        if (index < 0) index = 0
        val position = index
        categoryListView.requestFocus()
        categoryListView.scrollToPosition(position)
        categoryListView.post {
            categoryListView.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
        }
    }

    /**
     * Prefers the row of the playing channel, then currentChannelIndex, then 0. For example, if
     * the playing id is missing from a freshly loaded favorites list and currentChannelIndex is 0,
     * row 0 is focused.
     */
    fun focusChannelList() {
        var index = channelIds.indexOf(playingChannelId)
        if (index < 0) {
            index = currentChannelIndex
            if (index < 0) index = 0
        }
        val position = index
        channelListView.requestFocus()
        // An out-of-range index skips scrolling and only tries to focus whatever row 0 is bound
        // after the next layout pass.
        if (position >= 0 && position < channelUrls.size) {
            channelListView.scrollToPosition(position)
            channelListView.post {
                channelListView.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
            }
            return
        }
        channelListView.post {
            channelListView.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
        }
    }

    /**
     * Signed seconds with one decimal. For example, -300 ms gives "-0.3 s" and 1500 ms gives "+1.5
     * s".
     */
    private fun formatOffset(offsetMs: Long): String {
        return String.format("%+.1f s", offsetMs / 1000.0)
    }

    /**
     * Both getters read the shared players held in LivePlayerManager. The main player is built there
     * on the first call, when no screen has played yet; the audio player can be null, and every
     * caller in this class returns early in that case.
     */
    fun getAudioPlayer(): ExoPlayer? = LivePlayerManager.externalAudioPlayer

    fun getPlayer(): ExoPlayer? = LivePlayerManager.getOrCreateMainPlayer(this)

    fun hideKeyboard() {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        searchEditText?.let { manager.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    /**
     * From API 30 the bars are hidden through the insets controller and reappear temporarily on
     * swipe. Older versions use the deprecated immersive-sticky flags.
     */
    internal fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
        }
    }

    /**
     * Starts playing streamUrl for currentChannelIndex. A null or empty URL goes straight to the
     * fallback-or-error path and no job is started.
     */
    private fun initializePlayer() {
        val url = streamUrl
        if (url.isNullOrEmpty()) {
            tryFallbackOrShowError("No stream URL provided")
            return
        }
        mimeTypeRetryCount = 0
        loadingSpinner.visibility = View.VISIBLE
        isChannelSwitching = true
        // Cancelling the previous job means only the most recent request can set a media source,
        // even though building one suspends.
        currentPlayJob?.cancel()
        currentPlayJob = lifecycleScope.launch(Dispatchers.Main) {
            // The switch ends once the new source starts loading, as in LocalChannelLoader.
            isChannelSwitching = false
            // The index is captured when the coroutine starts. Headers and DRM values are looked
            // up at that position with getOrNull, so missing entries become empty headers or
            // nulls.
            val index = currentChannelIndex
            val mediaSource = buildMediaSourceForCurrentChannel(
                url,
                channelHeaders.getOrNull(index)?.getOrNull(currentServerIndex) ?: emptyMap(),
                channelDrmKeyIds.getOrNull(index),
                channelDrmKids.getOrNull(index),
                channelDrmKeys.getOrNull(index),
                channelDrmTypes.getOrNull(index),
                channelDrmLicenseUrls.getOrNull(index)
            )
            // Removing the listener before adding it guarantees it is registered once, even when
            // this runs again from onResume.
            getPlayer()?.let { player ->
                player.removeListener(playerListener)
                player.addListener(playerListener)
                player.setMediaSource(mediaSource)
                player.prepare()
                player.playWhenReady = true
                LivePlayerManager.currentChannelId = channelIds.getOrNull(index) ?: -1
                LivePlayerManager.currentUrl = url
                // Binds the shared player to this activity's PlayerView. The switch paths set a
                // new source on the already-attached player and do not re-attach.
                LivePlayerManager.attachView(playerView, true)
            }
            // Re-evaluates external audio for the current channel after the new source is in
            // place.
            setupExternalAudioForCurrentChannel()
        }
    }

    fun isExternalAudioActive(): Boolean = LivePlayerManager.externalAudioEnabled

    fun isOzTvDomain(url: String?): Boolean = url != null && MediaSourceBuilder.isProviderUrl(url)

    /**
     * Replaces the working and master lists with a category's channels. playFirst and playLast
     * come from Next and Prev wrapping into this category and start its first or last channel.
     * Favorites are read locally and synchronously, while other categories load through the
     * repository guarded by channelListToken.
     */
    fun loadChannelsForCategory(category: Category, playFirst: Boolean, playLast: Boolean) {
        if (category.id == FAVORITES_CATEGORY_ID) {
            categoryTitle?.text = "\u2b50 Favorites"
            val favorites = FavoriteManager.getFavorites(this)
            if (favorites.isNotEmpty()) {
                channelNames = favorites.map { it.name }
                channelLogos = favorites.map { it.logo ?: "" }
                channelUrls = favorites.map { clean(it.streamUrl.orEmpty()) }
                channelIds = favorites.map { it.id }
                // Favorites carry one server each, taken from the stored URL, with labels from
                // R.string.server_number and no request headers.
                channelTurboUrls = favorites.map { null }
                channelServerLists = channelUrls.map { listOf(it) }
                channelServerLabels = channelServerLists.map { servers ->
                    servers.mapIndexed { index, _ -> getString(R.string.server_number, index + 1) }
                }
                channelHeaders = channelUrls.map { emptyList() }
                // Keeps the playing channel selected if it is among the favorites, otherwise row
                // 0.
                val index = channelIds.indexOf(playingChannelId)
                currentChannelIndex = if (index < 0) 0 else index
                currentServerIndex = 0
                snapshotToMasterLists()
                setupChannelList()
                updateServerButtonTint()
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    focusChannelList()
                }
                if (playFirst && channelUrls.isNotEmpty()) {
                    switchChannel(0)
                    return
                }
                if (playLast && channelUrls.isNotEmpty()) {
                    switchChannel(channelUrls.lastIndex)
                }
                return
            }
            // An empty Favorites category passes the wrap on: with playFirst it clicks Next to
            // move to the following category, and with playLast it clicks Prev. For example,
            // pressing Next on the last channel of the last category wraps to index 0 (Favorites);
            // if that is empty, the wrap continues into category 1.
            if (playFirst) {
                btnNext?.performClick()
            } else if (!playLast) {
                clearChannelData()
                setupChannelList()
                updateServerButtonTint()
            } else {
                btnPrev?.performClick()
            }
            return
        }
        categoryTitle?.text = category.name
        loadingSpinner.visibility = View.VISIBLE
        // A new token is taken for this request. Any earlier response still in flight will see a
        // different value and be ignored.
        channelListToken = System.currentTimeMillis()
        val token = channelListToken
        channelListView.stopScroll()
        // Detaches the old adapter so the previous category's rows are not shown while the new
        // ones load.
        channelListView.adapter = null
        liveRepository.getChannelsByCategory(category.id) { channels, _ ->
            if (token == channelListToken) {
                if (!channels.isNullOrEmpty()) {
                    val names = channels.map { it.name }
                    val logos = channels.map { channel -> channel.logo?.let { clean(it) } ?: "" }
                    val ids = channels.map { it.id }
                    val turboUrls = channels.map { it.turboUrl }
                    // Every list is built in the callback before runOnUiThread, so the UI thread
                    // only swaps list references.
                    val serverLists = channels.map { buildServerList(it.turboUrl, it.playUrlList) }
                    val serverLabels = channels.mapIndexed { index, channel ->
                        buildServerLabels(channel.turboUrl, channel.playUrlList, serverLists[index])
                    }
                    val headers = channels.mapIndexed { index, channel ->
                        buildServerHeaders(channel.playUrlList, serverLists[index])
                    }
                    // DRM values come from each channel's first play URL only and apply whichever
                    // server is later picked.
                    val drmKeyIds = channels.map { it.playUrlList?.firstOrNull()?.drmKeyId }
                    val drmKids = channels.map { it.playUrlList?.firstOrNull()?.resolveKid() }
                    val drmKeys = channels.map { it.playUrlList?.firstOrNull()?.resolveKey() }
                    val drmTypes = channels.map { it.playUrlList?.firstOrNull()?.resolveDrmType() }
                    val licenseUrls = channels.map { it.playUrlList?.firstOrNull()?.resolveLicenseUrl() }
                    // An empty string stands in for channels with no server, so channelUrls keeps
                    // one entry per channel.
                    val urls = serverLists.map { it.firstOrNull() ?: "" }
                    runOnUiThread {
                        // Checked again because another category load may start between the
                        // callback and this posted block.
                        if (token == channelListToken) {
                            loadingSpinner.visibility = View.GONE
                            channelNames = names
                            channelLogos = logos
                            channelIds = ids
                            channelTurboUrls = turboUrls
                            channelServerLists = serverLists
                            channelServerLabels = serverLabels
                            channelHeaders = headers
                            channelDrmKeyIds = drmKeyIds
                            channelDrmKids = drmKids
                            channelDrmKeys = drmKeys
                            channelDrmTypes = drmTypes
                            channelDrmLicenseUrls = licenseUrls
                            channelUrls = urls
                            // These channels arrived with their full play URL lists, so
                            // enrichChannelDetailsForCurrentChannel will not fetch them again.
                            detailsFetchedForIds.addAll(ids)
                            val index = channelIds.indexOf(playingChannelId)
                            currentChannelIndex = if (index < 0) 0 else index
                            currentServerIndex = 0
                            snapshotToMasterLists()
                            setupChannelList()
                            updateServerButtonTint()
                            if (playFirst && channelUrls.isNotEmpty()) {
                                switchChannel(0)
                            } else if (playLast && channelUrls.isNotEmpty()) {
                                switchChannel(channelUrls.lastIndex)
                            }
                            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                                focusChannelList()
                            }
                        }
                    }
                } else {
                    // An empty or failed response follows the same wrap-or-clear rule as an empty
                    // Favorites category.
                    runOnUiThread {
                        if (token == channelListToken) {
                            loadingSpinner.visibility = View.GONE
                            if (playFirst) {
                                btnNext?.performClick()
                            } else if (!playLast) {
                                clearChannelData()
                                setupChannelList()
                                updateServerButtonTint()
                            } else {
                                btnPrev?.performClick()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses the channel source in this order: PlaylistManager in memory, then
     * playlist_cache.json in the cache directory, then list extras, and finally a single URL from
     * "server_urls" or the intent data. It also sets initialCategoryId, the starting index and
     * streamUrl.
     */
    private fun parseIntent() {
        val serverHeaders = intent.getStringArrayListExtra("server_headers")
        if (serverHeaders != null && serverHeaders.isNotEmpty()) {
            headersJson = serverHeaders[0]
        }
        // Disk loading runs only when PlaylistManager is empty. A missing file, an empty cached
        // list or a read or parse failure leaves it empty, and parsing falls through to the intent
        // extras.
        if ((PlaylistManager.channels as List<String>).isEmpty()) {
            try {
                val file = File(cacheDir, "playlist_cache.json")
                if (file.exists()) {
                    val json = file.readText()
                    val cache = Gson().fromJson(json, LivePlaylistPayload::class.java)
                    if (cache != null) {
                        val urls = cache.urls
                        if (urls.isNotEmpty()) {
                            PlaylistManager.channels = urls
                            PlaylistManager.movies = cache.names
                            PlaylistManager.series = cache.logos
                            PlaylistManager.liveCategories = cache.ids
                            PlaylistManager.vodCategories = cache.serverLists
                            PlaylistManager.seriesCategories = cache.serverLabels
                            PlaylistManager.favorites = cache.turboUrls
                            PlaylistManager.recentItems = cache.headers
                            PlaylistManager.hiddenItems = cache.drmKeyIds
                            PlaylistManager.epgEntries = cache.drmKids
                            PlaylistManager.tags = cache.drmKeys
                            PlaylistManager.pinnedItems = cache.drmTypes
                            PlaylistManager.historyItems = cache.drmLicenseUrls
                            PlaylistManager.rowCache = cache.useP2P
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("PlaylistManager", "Failed to load playlist from disk", e)
            }
        }
        // Each optional PlaylistManager list that is empty is replaced by a default of one entry
        // per channel, so all working lists stay aligned with channelServerLists.
        if ((PlaylistManager.channels as List<String>).isNotEmpty()) {
            channelNames = (PlaylistManager.movies as List<String>)
            channelLogos = (PlaylistManager.series as List<String>)
            channelIds = (PlaylistManager.liveCategories as List<Int>)
            channelServerLists = if ((PlaylistManager.vodCategories as List<List<String>>).isNotEmpty()) {
                (PlaylistManager.vodCategories as List<List<String>>)
            } else {
                (PlaylistManager.channels as List<String>).map { listOf(it) }
            }
            channelServerLabels = if ((PlaylistManager.seriesCategories as List<List<String>>).isNotEmpty()) {
                (PlaylistManager.seriesCategories as List<List<String>>)
            } else {
                channelServerLists.map { servers ->
                    servers.mapIndexed { index, _ -> getString(R.string.server_number, index + 1) }
                }
            }
            channelTurboUrls = if ((PlaylistManager.favorites as List<String?>).isNotEmpty()) {
                (PlaylistManager.favorites as List<String?>)
            } else {
                channelServerLists.map { null }
            }
            channelHeaders = if ((PlaylistManager.recentItems as List<List<Map<String, String>>>).isNotEmpty()) {
                (PlaylistManager.recentItems as List<List<Map<String, String>>>)
            } else {
                channelServerLists.map { emptyList() }
            }
            channelDrmKeyIds = if ((PlaylistManager.hiddenItems as List<String?>).isNotEmpty()) {
                (PlaylistManager.hiddenItems as List<String?>)
            } else {
                channelServerLists.map { null }
            }
            channelDrmKids = if ((PlaylistManager.epgEntries as List<String?>).isNotEmpty()) {
                (PlaylistManager.epgEntries as List<String?>)
            } else {
                channelServerLists.map { null }
            }
            channelDrmKeys = if ((PlaylistManager.tags as List<String?>).isNotEmpty()) {
                (PlaylistManager.tags as List<String?>)
            } else {
                channelServerLists.map { null }
            }
            channelDrmTypes = if ((PlaylistManager.pinnedItems as List<String?>).isNotEmpty()) {
                (PlaylistManager.pinnedItems as List<String?>)
            } else {
                channelServerLists.map { null }
            }
            channelDrmLicenseUrls = if ((PlaylistManager.historyItems as List<String?>).isNotEmpty()) {
                (PlaylistManager.historyItems as List<String?>)
            } else {
                channelServerLists.map { null }
            }
            // The playable URL of each channel is its first server, or an empty string when it has
            // none.
            channelUrls = channelServerLists.map { it.firstOrNull() ?: "" }
            // PlaylistManager is emptied after copying, so a later parseIntent call, for instance
            // from onNewIntent, reads the cache file or extras instead of reusing this playlist.
            PlaylistManager.channels = emptyList()
            PlaylistManager.movies = emptyList()
            PlaylistManager.series = emptyList()
            PlaylistManager.liveCategories = emptyList()
            PlaylistManager.vodCategories = emptyList()
            PlaylistManager.seriesCategories = emptyList()
            PlaylistManager.favorites = emptyList()
            PlaylistManager.recentItems = emptyList()
            PlaylistManager.hiddenItems = emptyList()
            PlaylistManager.epgEntries = emptyList()
            PlaylistManager.tags = emptyList()
            PlaylistManager.pinnedItems = emptyList<String?>()
            PlaylistManager.historyItems = emptyList<String?>()
            PlaylistManager.rowCache = emptyList()
        } else {
            // The extras replace the lists only when all four are present. Otherwise the lists
            // keep their current content and only the derived server, label, turbo and header
            // lists are rebuilt from channelUrls.
            val urls = intent.getStringArrayListExtra("iptv_channel_urls")
            val names = intent.getStringArrayListExtra("iptv_channel_names")
            val logos = intent.getStringArrayListExtra("iptv_channel_logos")
            val ids = intent.getIntegerArrayListExtra("iptv_channel_ids")
            if (urls != null && names != null && logos != null && ids != null) {
                channelUrls = urls
                channelNames = names
                channelLogos = logos
                channelIds = ids
            }
            channelServerLists = channelUrls.map { listOf(it) }
            channelServerLabels = channelServerLists.map { servers ->
                servers.mapIndexed { index, _ -> getString(R.string.server_number, index + 1) }
            }
            channelTurboUrls = channelUrls.map { null }
            channelHeaders = channelUrls.map { emptyList() }
        }
        initialCategoryId = intent.getIntExtra("category_id", -1)
        if (channelUrls.isNotEmpty()) {
            // The requested start index is clamped into the list. For example,
            // "iptv_initial_index" 50 with 10 channels gives 9, and -3 gives 0.
            currentChannelIndex = intent.getIntExtra("iptv_initial_index", 0).coerceIn(0, channelUrls.lastIndex)
            val turboUrl = channelTurboUrls.getOrNull(currentChannelIndex)
            // A non-blank turbo URL for the starting channel takes precedence over its first
            // server URL.
            streamUrl = if (turboUrl == null || turboUrl.isBlank()) channelUrls[currentChannelIndex] else turboUrl
            playingChannelId = if (currentChannelIndex >= 0 && currentChannelIndex < channelIds.size) {
                channelIds[currentChannelIndex]
            } else {
                -1
            }
            currentServerIndex = 0
            snapshotToMasterLists()
            setupChannelList()
            updatePlayerTitle()
            updateServerButtonTint()
        } else {
            // Without a channel list, playback falls back to the first "server_urls" entry or the
            // intent's data URI. If both are absent, streamUrl is null and initializePlayer later
            // takes the fallback-or-error path.
            val serverUrls = intent.getStringArrayListExtra("server_urls")
            val url = if (serverUrls != null && serverUrls.isNotEmpty()) {
                serverUrls[0]
            } else {
                intent.data?.toString()
            }
            streamUrl = url
            if (url.isNullOrEmpty()) {
                showError("No channels found")
            }
        }
    }

    /**
     * Switches the current channel to its server at [index], as the server dialog's rows do: an
     * index outside the channel's server list does nothing.
     */
    fun changeServer(index: Int) {
        val url = channelServerLists.getOrNull(currentChannelIndex)?.getOrNull(index) ?: return
        currentServerIndex = index
        playServerUrl(url)
    }

    /**
     * Plays a given URL for the current channel, using the headers at currentServerIndex, so that
     * index must already point at the server whose URL is passed. streamUrl is left unchanged, and
     * unless isMimeRetry is set the MIME retry counter starts again from 0.
     */
    fun playServerUrl(url: String, isMimeRetry: Boolean = false) {
        if (!isMimeRetry) {
            mimeTypeRetryCount = 0
        }
        currentPlayJob?.cancel()
        currentPlayJob = null
        isChannelSwitching = true
        retryCount = 0
        retryHandler.removeCallbacksAndMessages(null)
        loadingSpinner.visibility = View.VISIBLE
        LivePlayerManager.mainPlayer?.removeListener(playerListener)
        currentPlayJob = lifecycleScope.launch(Dispatchers.Main) {
            // The switch ends once the new source starts loading, as in LocalChannelLoader.
            isChannelSwitching = false
            val index = currentChannelIndex
            val mediaSource = buildMediaSourceForCurrentChannel(
                url,
                channelHeaders.getOrNull(index)?.getOrNull(currentServerIndex) ?: emptyMap(),
                channelDrmKeyIds.getOrNull(index),
                channelDrmKids.getOrNull(index),
                channelDrmKeys.getOrNull(index),
                channelDrmTypes.getOrNull(index),
                channelDrmLicenseUrls.getOrNull(index),
                isMimeRetry
            )
            getPlayer()?.let { player ->
                player.addListener(playerListener)
                player.setMediaSource(mediaSource)
                player.prepare()
                player.playWhenReady = true
            }
        }
    }

    /**
     * Performs the actual switch once switchChannel's interstitial step has finished. It rechecks
     * bounds and lifecycle because the activity or list may have changed while the callback was
     * pending.
     */
    private fun proceedToSwitchChannel(index: Int) {
        if (isFinishing || isDestroyed || index < 0 || index >= channelUrls.size) return
        val url = channelUrls[index]
        val channelId = channelIds[index]
        // Selecting the channel that is already playing does nothing, as long as the player
        // reports it is playing.
        if (channelId == playingChannelId && getPlayer()?.isPlaying == true) return
        currentPlayJob?.cancel()
        currentPlayJob = null
        isChannelSwitching = true
        retryCount = 0
        retryHandler.removeCallbacksAndMessages(null)
        currentChannelIndex = index
        playingChannelId = channelId
        streamUrl = url
        currentServerIndex = 0
        loadingSpinner.visibility = View.VISIBLE
        // The listener is removed at once and added back inside the coroutine, after the new
        // source is set.
        LivePlayerManager.mainPlayer?.removeListener(playerListener)
        updateServerButtonTint()
        updatePlayerTitle()
        checkFavoriteStatus()
        currentPlayJob = lifecycleScope.launch(Dispatchers.Main) {
            // The switch ends once the new source starts loading, as in LocalChannelLoader.
            isChannelSwitching = false
            val mediaSource = buildMediaSourceForCurrentChannel(
                url,
                channelHeaders.getOrNull(index)?.getOrNull(currentServerIndex) ?: emptyMap(),
                channelDrmKeyIds.getOrNull(index),
                channelDrmKids.getOrNull(index),
                channelDrmKeys.getOrNull(index),
                channelDrmTypes.getOrNull(index),
                channelDrmLicenseUrls.getOrNull(index)
            )
            getPlayer()?.let { player ->
                player.addListener(playerListener)
                player.setMediaSource(mediaSource)
                player.prepare()
                player.playWhenReady = true
                // The shared manager records the channel now playing, which the Live screen
                // shows on return.
                LivePlayerManager.currentChannelId = channelId
                LivePlayerManager.currentUrl = url
            }
            // External audio and detail enrichment run only after the new source has been handed
            // to the player.
            setupExternalAudioForCurrentChannel()
            enrichChannelDetailsForCurrentChannel()
        }
    }

    /**
     * Copies the master lists back into the working lists, undoing any change made to the working
     * lists since the last snapshot. channelTurboUrls is not part of the snapshot.
     */
    fun restoreMasterLists() {
        channelUrls = allChannelUrls
        channelNames = allChannelNames
        channelLogos = allChannelLogos
        channelIds = allChannelIds
        channelServerLists = allChannelServerLists
        channelServerLabels = allChannelServerLabels
        channelHeaders = allChannelHeaders
        channelDrmKeyIds = allChannelDrmKeyIds
        channelDrmKids = allChannelDrmKids
        channelDrmKeys = allChannelDrmKeys
        channelDrmTypes = allChannelDrmTypes
        channelDrmLicenseUrls = allChannelDrmLicenseUrls
    }

    /**
     * When other activities sit below this one in the task, finishing is enough. When this is the
     * task root, MainActivity is started on the live tab with CLEAR_TOP and SINGLE_TOP before
     * finishing.
     */
    private fun returnToCategoriesAndFinish() {
        if (!isTaskRoot) {
            finish()
            return
        }
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("select_tab", R.id.navigation_live)
        startActivity(intent)
        finish()
    }

    /**
     * The flag lives in LivePlayerManager, so it outlasts this activity instance and is shared with the
     * audio dialog logic.
     */
    fun setExternalAudioActive(active: Boolean) {
        LivePlayerManager.externalAudioEnabled = active
    }

    /**
     * Creates a new category adapter. The Prev and Next wrap code calls this again after changing
     * selectedCategoryIndex.
     */
    private fun setupCategoryList() {
        categoryListView.adapter = LocalCategoryAdapter(this)
    }

    /**
     * An empty channel list clears the adapter instead of creating one. Otherwise the list is
     * scrolled to the playing channel when that channel is present.
     */
    fun setupChannelList() {
        if (channelUrls.isEmpty()) {
            channelListView.adapter = null
            return
        }
        channelListView.adapter = LocalChannelAdapter(this, channelListToken)
        val index = channelIds.indexOf(playingChannelId)
        if (index >= 0) {
            channelListView.scrollToPosition(index)
        }
    }

    /**
     * Passes -1 when the current index has no channel id.
     */
    fun setupExternalAudioForCurrentChannel() {
        val channelId = channelIds.getOrNull(currentChannelIndex) ?: -1
        LivePlayerManager.setupExternalAudio(this, channelId)
    }

    /**
     * Vertical swipes on the player change volume on the right half and brightness on the left
     * half, or volume anywhere on TV. Returning false on ACTION_DOWN lets the PlayerView still
     * receive the touch, and only a move past the dead zone is consumed. All gestures are ignored
     * while the drawer is open.
     */
    private fun setupGestures() {
        playerView.setOnTouchListener { _, event ->
            val widthPixels = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels.toFloat()
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) return@setOnTouchListener false
                    touchStartX = event.x
                    touchStartY = event.y
                    startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    // On TV the brightness start is -1, but TV never reaches the brightness branch
                    // because isVolumeControl is forced true. On other devices an unset window
                    // brightness (negative) starts from 0.5.
                    startBrightness = if (isTv) {
                        -1.0f
                    } else {
                        val brightness = window.attributes.screenBrightness
                        if (brightness < 0.0f) 0.5f else brightness
                    }
                    // Right half (or any touch on TV) controls volume, left half brightness
                    isVolumeControl = event.x > widthPixels / 2 || isTv
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) return@setOnTouchListener false
                    val deltaY = touchStartY - event.y
                    // Moves within 50 px of the starting point are not consumed, so small jitters
                    // during a tap do not change any level.
                    if (abs(deltaY) > 50.0f) {
                        val fraction = deltaY / screenHeight
                        if (isVolumeControl) {
                            layoutVolume?.visibility = View.VISIBLE
                            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            // The swipe fraction is scaled by 1.5 times the maximum volume. For
                            // example, a 360 px upward swipe on a 1080 px high screen gives a
                            // fraction of 0.333. With a maximum of 15 that adds 7 steps, so a
                            // start of 5 becomes 12 and the progress shows 12*100/15 = 80.
                            val volume = (startVolume + (fraction * maxVolume * 1.5).toInt()).coerceIn(0, maxVolume)
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                            progressVolume?.progress = volume * 100 / maxVolume
                        } else {
                            layoutBrightness?.visibility = View.VISIBLE
                            // Brightness is kept between 0.01 and 1.0 so the window is never fully
                            // dark. For example, a start of 0.5 plus a 0.333 fraction times 1.5
                            // gives 1.0, and the progress shows 100.
                            val brightness = (fraction * 1.5f + startBrightness).coerceIn(0.01f, 1.0f)
                            val attributes = window.attributes
                            attributes.screenBrightness = brightness
                            window.attributes = attributes
                            progressBrightness?.progress = (brightness * 100).toInt()
                        }
                        true
                    } else {
                        false
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    layoutVolume?.visibility = View.GONE
                    layoutBrightness?.visibility = View.GONE
                    false
                }
                else -> false
            }
        }
    }

    /**
     * Wires the controller buttons found inside playerView. Next and Prev move within the channel
     * list and wrap into the neighbouring category at its ends. The controller visibility listener
     * re-hides system bars and, on TV, gives D-pad focus to a button.
     */
    private fun setupPlayerControls() {
        btnPrev = playerView.findViewById(R.id.btn_prev_channel)
        btnNext = playerView.findViewById(R.id.btn_next_channel)
        btnAudio = playerView.findViewById(R.id.btn_audio)
        btnList = playerView.findViewById(R.id.btn_channel_list)
        btnQuality = playerView.findViewById(R.id.btn_quality)
        btnServer = playerView.findViewById(R.id.btn_server)
        btnAspectRatio = playerView.findViewById(R.id.btn_aspect_ratio)
        btnFavorite = playerView.findViewById(R.id.btn_favorite)
        btnBack = playerView.findViewById(R.id.btn_back)
        tvPlayerTitle = playerView.findViewById(R.id.tv_player_title)
        tvPlayerLogo = playerView.findViewById(R.id.img_player_logo)

        // Prev on the first channel moves to the previous category, wrapping from index 0 to the
        // last, and asks it to play its last channel. With no category selected it wraps to the
        // last channel of the current list instead.
        btnPrev?.setOnClickListener {
            if (currentChannelIndex > 0 && channelUrls.isNotEmpty()) {
                switchChannel(currentChannelIndex - 1)
            } else if (categories.isNotEmpty() && selectedCategoryIndex >= 0) {
                // Wrap to the previous category and play its last channel
                val index = if (selectedCategoryIndex - 1 < 0) categories.lastIndex else selectedCategoryIndex - 1
                selectedCategoryIndex = index
                setupCategoryList()
                loadChannelsForCategory(categories[index], false, true)
                categoryListView.scrollToPosition(index)
            } else if (channelUrls.isNotEmpty()) {
                switchChannel(channelUrls.lastIndex)
            }
        }
        // Next on the last channel moves to the next category, wrapping from the last index to 0
        // (Favorites), and plays its first channel. With no category selected it wraps to channel
        // 0 of the current list.
        btnNext?.setOnClickListener {
            if (currentChannelIndex < channelUrls.lastIndex && channelUrls.isNotEmpty()) {
                switchChannel(currentChannelIndex + 1)
            } else if (categories.isNotEmpty() && selectedCategoryIndex >= 0) {
                // Wrap to the next category and play its first channel
                val index = if (selectedCategoryIndex + 1 >= categories.size) 0 else selectedCategoryIndex + 1
                selectedCategoryIndex = index
                setupCategoryList()
                loadChannelsForCategory(categories[index], true, false)
                categoryListView.scrollToPosition(index)
            } else if (channelUrls.isNotEmpty()) {
                switchChannel(0)
            }
        }
        btnList?.setOnClickListener {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                drawerLayout.openDrawer(GravityCompat.START)
            }
        }
        btnAudio?.setOnClickListener { showAudioSelectionDialog() }
        btnQuality?.setOnClickListener { showQualitySelectionDialog() }
        btnServer?.setOnClickListener { showServerSelectionDialog() }
        btnAspectRatio?.setOnClickListener { toggleAspectRatio() }
        btnBack?.setOnClickListener { onBackPressed() }
        // Picture-in-picture is entered only on API O and above, and only while the player is
        // playing. Otherwise a toast explains why nothing happened.
        playerView.findViewById<ImageButton>(R.id.btn_pip)?.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (getPlayer()?.isPlaying == true) {
                    enterPictureInPictureMode(PictureInPictureParams.Builder().build())
                } else {
                    Toast.makeText(this, "Start playback before entering PiP", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "PiP not supported", Toast.LENGTH_SHORT).show()
            }
        }
        // Toggles the current channel in favorites. It does nothing if the current index has no
        // channel id.
        btnFavorite?.setOnClickListener {
            val channelId = channelIds.getOrNull(currentChannelIndex) ?: return@setOnClickListener
            val name = channelNames.getOrNull(currentChannelIndex) ?: ""
            val logo = channelLogos.getOrNull(currentChannelIndex)
            val url = channelUrls.getOrNull(currentChannelIndex) ?: ""
            if (!isFavorite) {
                val favorite = FavoriteChannel(channelId, name, logo, url)
                val favorites = FavoriteManager.getFavorites(this).toMutableList()
                // Adding writes the whole list as JSON into "favorite_channels" of
                // "favorites_prefs" using FavoriteManager's Gson. An id that is already saved is
                // not added twice, though the button still switches to the filled state.
                if (favorites.none { it.id == favorite.id }) {
                    favorites.add(favorite)
                    val json = FavoriteManager.gson.toJson(favorites)
                    applicationContext.getSharedPreferences("favorites_prefs", MODE_PRIVATE)
                        .edit().putString("favorite_channels", json).apply()
                }
                isFavorite = true
                btnFavorite?.setImageResource(R.drawable.ic_favorite_white_24dp)
                btnFavorite?.setColorFilter(ContextCompat.getColor(this, R.color.secondary))
                Toast.makeText(this, "Added to Favorites", Toast.LENGTH_SHORT).show()
            } else {
                FavoriteManager.removeFavorite(this, channelId)
                isFavorite = false
                btnFavorite?.setImageResource(R.drawable.ic_favorite_border_white_24dp)
                btnFavorite?.setColorFilter(ContextCompat.getColor(this, android.R.color.white))
                Toast.makeText(this, "Removed from Favorites", Toast.LENGTH_SHORT).show()
                // When the Favorites category is on screen, it is reloaded so the removed channel
                // disappears from the drawer.
                if (selectedCategoryIndex >= 0) {
                    val category = categories.getOrNull(selectedCategoryIndex)
                    if (category != null && category.id == FAVORITES_CATEGORY_ID) {
                        loadChannelsForCategory(FAVORITES_CATEGORY, false, false)
                    }
                }
            }
        }
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            if (visibility == View.GONE) {
                hideSystemUI()
            } else if (visibility == View.VISIBLE && isTv) {
                // Focus goes to the first existing button in the order Next, Prev, List, Back,
                // posted so it applies after the controller is shown.
                val target: View? = btnNext ?: btnPrev ?: btnList ?: btnBack
                target?.post { target.requestFocus() }
            }
        })
    }

    /**
     * Text changes go to SearchTextWatcher. The search IME action hides the keyboard and moves
     * focus into the channel list. The divider takes the accent colour while the field is focused
     * or a search is active.
     */
    private fun setupSearch() {
        searchEditText?.addTextChangedListener(GroupHeaderViewHolder(1, this))
        searchEditText?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                focusChannelList()
                true
            } else {
                false
            }
        }
        // On TV, gaining focus or clicking the field opens the keyboard, and clearing the search
        // reopens it as well.
        if (isTv) {
            searchEditText?.setOnFocusChangeListener { _, hasFocus ->
                val color = if (!hasFocus && !isSearchActive) {
                    Color.parseColor("#2A2A2A")
                } else {
                    ContextCompat.getColor(this, R.color.secondary)
                }
                searchDivider?.setBackgroundColor(color)
                if (hasFocus) {
                    showKeyboard()
                }
            }
            searchEditText?.setOnClickListener { showKeyboard() }
        } else {
            searchEditText?.setOnFocusChangeListener { _, hasFocus ->
                val color = if (!hasFocus && !isSearchActive) {
                    Color.parseColor("#2A2A2A")
                } else {
                    ContextCompat.getColor(this, R.color.secondary)
                }
                searchDivider?.setBackgroundColor(color)
            }
        }
        btnClearSearch?.setOnClickListener {
            clearSearch()
            if (isTv) {
                showKeyboard()
            }
        }
    }

    /**
     * Builds the audio dialog's options in a fixed order: an add or edit entry, then, when a
     * custom URL is saved for this channel, entries for external, original and remove, and then
     * one entry per track of every supported audio group. The special entries use negative group
     * and track indexes from -1 to -4 so they never match a real track.
     */
    private fun showAudioSelectionDialog() {
        val player = getPlayer() ?: return
        val audioGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.isSupported }
        val dialog = buildDialog(0.45f, "Select Audio Track")
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.rv_quality_options)!!
        val options = ArrayList<AudioOption>()
        var selectedIndex = -1
        val channelId = channelIds.getOrNull(currentChannelIndex) ?: -1
        // The saved custom audio URL is stored per channel under "live_ext_audio_url_<id>".
        // Channels without a positive id never show a custom entry.
        val externalUrl = if (channelId > 0) {
            applicationContext.getSharedPreferences("telsara_prefs", MODE_PRIVATE)
                .getString("live_ext_audio_url_$channelId", "") ?: ""
        } else {
            ""
        }
        val addLabel = if (!externalUrl.isBlank()) "Edit custom audio track" else "+ Add audio track"
        options.add(AudioOption(addLabel, -1, -1))
        var externalIndex = -1
        var originalIndex = -1
        var removeIndex = -1
        if (!externalUrl.isBlank()) {
            // The scheme is dropped and the result cut to 35 characters to keep the row short.
            val shortUrl = externalUrl.removePrefix("https://").removePrefix("http://").take(35)
            options.add(AudioOption("External: $shortUrl", -2, -2, isExternal = true))
            externalIndex = options.lastIndex
            if (isExternalAudioActive()) {
                selectedIndex = externalIndex
            }
            options.add(AudioOption("Channel Audio (Original)", -3, -3, isChannelDefault = true))
            originalIndex = options.lastIndex
            // When external audio is not active, the original entry is pre-selected, but a
            // selected real track found below overrides it.
            if (!isExternalAudioActive() && selectedIndex == -1) {
                selectedIndex = originalIndex
            }
            options.add(AudioOption("Remove Custom Audio Track", -4, -4, isRemove = true))
            removeIndex = options.lastIndex
        }
        audioGroups.forEachIndexed { groupIndex, group ->
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                val mimeType = format.sampleMimeType ?: ""
                // Parts that come out blank are dropped before joining. For example, language
                // "en", 2 channels and an "audio/mp4a-latm" MIME type give "EN - Stereo - AAC".
                var language: String? = format.language?.uppercase(Locale.ROOT) ?: ""
                val channelCount = format.channelCount
                val channelLayout = when (channelCount) {
                    1 -> "Mono"
                    2 -> "Stereo"
                    6 -> "5.1"
                    8 -> "7.1"
                    else -> if (channelCount > 0) "${channelCount}ch" else ""
                }
                var codec: String? = when {
                    mimeType.contains("mp4a") || mimeType.contains("aac") -> "AAC"
                    mimeType.contains("ac-3") || mimeType.contains("ac3") -> "AC3"
                    mimeType.contains("eac3") || mimeType.contains("ec-3") -> "EAC3"
                    mimeType.contains("opus") -> "Opus"
                    mimeType.contains("vorbis") -> "Vorbis"
                    mimeType.contains("mpeg") -> "MP3"
                    else -> mimeType.substringAfter('/').uppercase(Locale.ROOT).take(12)
                }
                if (language.isNullOrBlank()) language = null
                val layoutPart = if (channelLayout.isBlank()) null else channelLayout
                if (codec.isNullOrBlank()) codec = null
                val parts = listOfNotNull(language, layoutPart, codec)
                // The fallback number counts the special entries before it. For example, with only
                // the add entry present, the first unlabeled track is called "Track 2".
                val label = if (parts.isEmpty()) "Track ${options.size + 1}" else parts.joinToString(" - ")
                options.add(AudioOption(label, groupIndex, trackIndex))
                // A track is marked selected only while external audio is off.
                if (!isExternalAudioActive() && group.isTrackSelected(trackIndex)) {
                    selectedIndex = options.lastIndex
                }
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = AudioTrackAdapter(
            this, options, removeIndex, externalIndex, originalIndex, selectedIndex, dialog, channelId,
            audioGroups, player
        )
        dialog.show()
    }

    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    /**
     * Edits the custom audio URL and sync offset for the current channel. Offset buttons change
     * playback immediately through LivePlayerManager, while Save and Delete write or remove both keys
     * in "telsara_prefs", set the external-audio flag, and re-run
     * setupExternalAudioForCurrentChannel.
     */
    fun showExternalAudioDialog() {
        val channelId = channelIds.getOrNull(currentChannelIndex) ?: return
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.dialog_external_audio)
        applyDrawerWindow(dialog)
        val urlInput = dialog.findViewById<EditText>(R.id.et_audio_url)
        val offsetText = dialog.findViewById<TextView>(R.id.tv_time_offset)
        val btnOffsetMinus = dialog.findViewById<Button>(R.id.btn_offset_minus)
        val btnResetSync = dialog.findViewById<Button>(R.id.btn_reset_sync)
        val btnOffsetPlus = dialog.findViewById<Button>(R.id.btn_offset_plus)
        val btnDelete = dialog.findViewById<Button>(R.id.btn_delete)
        val btnCancel = dialog.findViewById<Button>(R.id.btn_cancel)
        val btnSave = dialog.findViewById<Button>(R.id.btn_save)
        val preferences = PreferenceManager.getPrefs(this)
        val savedUrl = preferences.getString("live_ext_audio_url_$channelId", "") ?: ""
        val savedOffset = PreferenceManager.getPrefs(this).getLong("live_ext_audio_offset_$channelId", 0L)
        urlInput?.setText(savedUrl)
        externalAudioOffsetMs = savedOffset
        offsetText?.text = formatOffset(savedOffset)
        btnDelete?.visibility = if (!savedUrl.isBlank()) View.VISIBLE else View.GONE
        // Each press shifts the external audio by 100 ms and applies it live. Cancelling keeps the
        // live offset in LivePlayerManager, but nothing is saved.
        btnOffsetMinus?.setOnClickListener {
            externalAudioOffsetMs -= 100
            offsetText?.text = formatOffset(externalAudioOffsetMs)
            LivePlayerManager.audioOffsetMs = externalAudioOffsetMs
            LivePlayerManager.syncExternalAudio()
        }
        btnOffsetPlus?.setOnClickListener {
            externalAudioOffsetMs += 100
            offsetText?.text = formatOffset(externalAudioOffsetMs)
            LivePlayerManager.audioOffsetMs = externalAudioOffsetMs
            LivePlayerManager.syncExternalAudio()
        }
        btnResetSync?.setOnClickListener {
            externalAudioOffsetMs = 0L
            offsetText?.text = formatOffset(0L)
            LivePlayerManager.audioOffsetMs = 0L
            LivePlayerManager.syncExternalAudio()
        }
        btnDelete?.setOnClickListener {
            applicationContext.getSharedPreferences("telsara_prefs", MODE_PRIVATE).edit()
                .remove("live_ext_audio_url_$channelId")
                .remove("live_ext_audio_offset_$channelId")
                .apply()
            setExternalAudioActive(false)
            setupExternalAudioForCurrentChannel()
            Toast.makeText(this, "External audio removed", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        btnCancel?.setOnClickListener { dialog.dismiss() }
        btnSave?.setOnClickListener { saveExternalAudio(urlInput, this, channelId, dialog, it) }
        dialog.setOnShowListener { urlInput?.requestFocus() }
        dialog.show()
    }

    /**
     * Focus is requested after a post, and the keyboard is shown after a further 300 ms on TV (0
     * ms elsewhere). TV uses SHOW_FORCED, other devices SHOW_IMPLICIT.
     */
    fun showKeyboard() {
        searchEditText?.post {
            searchEditText?.requestFocus()
            searchEditText?.postDelayed({
                val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                searchEditText?.let {
                    if (isTv) {
                        manager.showSoftInput(it, InputMethodManager.SHOW_FORCED)
                    } else {
                        manager.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
            }, if (isTv) 300L else 0L)
        }
    }

    /**
     * Lists every track of the supported video groups under an Auto entry. Rows are sorted by
     * height, highest first, and each option keeps its group and track index. hasOverride tells
     * the adapter whether any of these groups is currently pinned.
     */
    private fun showQualitySelectionDialog() {
        val player = getPlayer() ?: return
        val videoGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO && it.isSupported }
        if (videoGroups.isEmpty()) {
            Toast.makeText(this, "No video tracks available", Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = buildDialog(0.4f, "Select Quality")
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.rv_quality_options)!!
        val options = mutableListOf(TrackOption("Auto", isAuto = true))
        val overrides = player.trackSelectionParameters.overrides
        val hasOverride = videoGroups.any { overrides.containsKey(it.mediaTrackGroup) }
        videoGroups.forEachIndexed { groupIndex, group ->
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                val height = format.height
                // A track with no known height is labelled by bitrate. For example, 2,500,000
                // bit/s gives "Bitrate: 2500kbps".
                val label = if (height > 0) "${height}p" else "Bitrate: ${format.bitrate / 1000}kbps"
                options.add(TrackOption(label, groupIndex, trackIndex))
            }
        }
        // "Auto" stays on top, the rest is ordered from highest to lowest resolution
        val sortedOptions = options.take(1) + options.drop(1).sortedWith(
            compareByDescending { videoGroups[it.groupIndex].getTrackFormat(it.trackIndex).height }
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = QualityOptionAdapter(this, ArrayList(sortedOptions), hasOverride, overrides, ArrayList(videoGroups), player, dialog)
        dialog.show()
    }

    /**
     * Shows a non-cancelable dialog whose only button finishes every activity in the task and
     * exits the process. If the dialog cannot be built, the app exits at once.
     */
    private fun showSecurityBlockedDialog() {
        try {
            val view = layoutInflater.inflate(R.layout.dialog_security_blocked, null) ?: return
            val message = MyApplication.securityBlockMessage ?: getString(R.string.security_message_default)
            view.findViewById<TextView>(R.id.tv_security_message)?.text = message
            val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_MinWidth)
                .setView(view)
                .setCancelable(false)
                .create()
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            view.findViewById<MaterialButton>(R.id.btn_exit)?.setOnClickListener {
                dialog.dismiss()
                finishAffinity()
                System.exit(0)
            }
            dialog.show()
        } catch (e: Exception) {
            Log.e("LocalPlayerActivity", "Failed to show security dialog", e)
            finishAffinity()
            System.exit(0)
        }
    }

    /**
     * Shows the current channel's servers with their labels. With no servers a toast is shown
     * instead.
     */
    private fun showServerSelectionDialog() {
        val servers = channelServerLists.getOrNull(currentChannelIndex) ?: emptyList()
        val labels = channelServerLabels.getOrNull(currentChannelIndex) ?: emptyList()
        if (servers.isEmpty()) {
            Toast.makeText(this, "No alternative servers available", Toast.LENGTH_SHORT).show()
            return
        }
        // With a single known server, details are fetched first and the lists are updated. The
        // dialog then reopens itself only if the fetch produced more than one server, so this call
        // cannot loop.
        if (servers.size == 1) {
            // Only one server known: fetch channel details to discover alternatives
            val channelId = channelIds.getOrNull(currentChannelIndex) ?: return
            loadingSpinner.visibility = View.VISIBLE
            liveRepository.getChannel(channelId) { channel, _ ->
                runOnUiThread {
                    loadingSpinner.visibility = View.GONE
                    if (channel != null) {
                        val serverList = buildServerList(channel.turboUrl, channel.playUrlList)
                        updateChannelServers(
                            channelId, serverList,
                            buildServerLabels(channel.turboUrl, channel.playUrlList, serverList)
                        )
                        if (serverList.size > 1) {
                            showServerSelectionDialog()
                        } else {
                            Toast.makeText(this, "No alternative servers available", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this, "Failed to load server details", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            return
        }
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.dialog_simple_selection)
        applyDrawerWindow(dialog)
        dialog.findViewById<TextView>(R.id.tv_dialog_title)?.text = "Select Server"
        dialog.findViewById<View>(R.id.btn_close_selection)?.setOnClickListener { dialog.dismiss() }
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.rv_quality_options)!!
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ServerAdapter(this, servers, labels, dialog)
        dialog.setOnShowListener { recyclerView.requestFocus() }
        dialog.show()
    }

    /**
     * Reference copy, not a deep copy. Later updates replace whole lists rather than changing them
     * in place, so the snapshot keeps its content.
     */
    private fun snapshotToMasterLists() {
        allChannelUrls = channelUrls
        allChannelNames = channelNames
        allChannelLogos = channelLogos
        allChannelIds = channelIds
        allChannelServerLists = channelServerLists
        allChannelServerLabels = channelServerLabels
        allChannelHeaders = channelHeaders
        allChannelDrmKeyIds = channelDrmKeyIds
        allChannelDrmKids = channelDrmKids
        allChannelDrmKeys = channelDrmKeys
        allChannelDrmTypes = channelDrmTypes
        allChannelDrmLicenseUrls = channelDrmLicenseUrls
    }

    /**
     * Shared selection style for dialog rows: accent colour, bold text and a visible check mark
     * when selected.
     */
    fun styleOption(textView: TextView, checkView: ImageView, selected: Boolean) {
        textView.setTextColor(ContextCompat.getColor(this, if (selected) R.color.secondary else R.color.on_surface))
        textView.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        checkView.visibility = if (selected) View.VISIBLE else View.GONE
    }

    /**
     * Entry point for channel changes. Out-of-range indexes and the channel that is already
     * playing are ignored, and the switch itself runs only after AnalyticsHelper's interstitial
     * callback.
     */
    fun switchChannel(index: Int) {
        if (index < 0 || index >= channelUrls.size) return
        val channelId = channelIds.getOrNull(index) ?: return
        if (channelId == playingChannelId && getPlayer()?.isPlaying == true) return
        switchToken += 1L
        val token = switchToken
        AnalyticsHelper.showInterstitial(this) {
            // Ignore stale requests if another switch started meanwhile
            if (token == switchToken) {
                proceedToSwitchChannel(index)
            }
        }
    }

    /**
     * Each press moves to the next mode in the cycle Fit, Zoom, Fixed Width, Fill, back to Fit.
     * Any other mode goes to Fill.
     */
    private fun toggleAspectRatio() {
        val newMode = when (playerView.resizeMode) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            else -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
        playerView.resizeMode = newMode
        val label = when (newMode) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> "Fit Screen"
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH -> "Fixed Width"
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> "Fill Screen"
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "Zoom"
            else -> "Fit"
        }
        Toast.makeText(this, "Aspect Ratio: ".plus(label), Toast.LENGTH_SHORT).show()
    }

    /**
     * Uses the "fallback_live_url" preference only when it is set and differs from streamUrl.
     * Otherwise the spinner is hidden and the reason is shown as an error.
     */
    fun tryFallbackOrShowError(reason: String) {
        val fallbackUrl = getSharedPreferences("app_prefs", MODE_PRIVATE).getString("fallback_live_url", null)
        if (!fallbackUrl.isNullOrEmpty() && streamUrl != fallbackUrl) {
            Log.d("LocalPlayer", "Triggering fallback due to: $reason")
            retryCount = 0
            playServerUrl(fallbackUrl)
            Toast.makeText(this, "Stream failed. Switching to fallback...", Toast.LENGTH_SHORT).show()
            return
        }
        loadingSpinner.visibility = View.GONE
        showError(reason)
    }

    /**
     * Writes new servers and labels, plus headers when given, into both the master and working
     * lists, locating the channel by id in each. DRM types and license URLs are written only to
     * the working lists, using the first entry of each given list.
     */
    private fun updateChannelServers(
        channelId: Int,
        servers: List<String>,
        labels: List<String>,
        headers: List<Map<String, String>>? = null,
        drmTypes: List<String?>? = null,
        licenseUrls: List<String?>? = null
    ) {
        // Each list is copied, changed and reassigned, so any older reference, such as a master
        // snapshot, keeps its previous content.
        val masterIndex = allChannelIds.indexOf(channelId)
        if (masterIndex != -1) {
            allChannelServerLists = allChannelServerLists.toMutableList().also { it[masterIndex] = servers }
            allChannelServerLabels = allChannelServerLabels.toMutableList().also { it[masterIndex] = labels }
            if (headers != null) {
                allChannelHeaders = allChannelHeaders.toMutableList().also { it[masterIndex] = headers }
            }
        }
        val index = channelIds.indexOf(channelId)
        if (index != -1) {
            channelServerLists = channelServerLists.toMutableList().also { it[index] = servers }
            channelServerLabels = channelServerLabels.toMutableList().also { it[index] = labels }
            if (headers != null) {
                channelHeaders = channelHeaders.toMutableList().also { it[index] = headers }
            }
            if (drmTypes != null) {
                channelDrmTypes = channelDrmTypes.toMutableList().also { it[index] = drmTypes.firstOrNull() }
            }
            if (licenseUrls != null) {
                channelDrmLicenseUrls = channelDrmLicenseUrls.toMutableList().also { it[index] = licenseUrls.firstOrNull() }
            }
            // The server button is refreshed only when the changed channel is the one being
            // played.
            if (index == currentChannelIndex) {
                updateServerButtonTint()
            }
        }
    }

    fun updatePlayerTitle() {
        tvPlayerTitle?.text = channelNames.getOrNull(currentChannelIndex) ?: ""
        tvPlayerTitle?.isSelected = true
        val logo = channelLogos.getOrNull(currentChannelIndex)
        tvPlayerLogo?.let { NetworkHelper.loadIconImage(it, logo) }
    }

    /**
     * The server button is shown and focusable only when there is more than one server. The D-pad
     * chain Audio, Server, Favorite is rewired so that focus skips the hidden button.
     */
    fun updateServerButtonTint() {
        val servers = channelServerLists.getOrNull(currentChannelIndex) ?: emptyList()
        val hasAlternatives = servers.size > 1
        btnServer?.let {
            it.visibility = if (hasAlternatives) View.VISIBLE else View.GONE
            it.isFocusable = hasAlternatives
            it.isFocusableInTouchMode = false
        }
        if (hasAlternatives) {
            btnAudio?.nextFocusRightId = R.id.btn_server
            btnFavorite?.nextFocusLeftId = R.id.btn_server
        } else {
            btnAudio?.nextFocusRightId = R.id.btn_favorite
            btnFavorite?.nextFocusLeftId = R.id.btn_audio
        }
    }

    /**
     * Forwards every result to AnalyticsHelper after the default handling.
     */
    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AnalyticsHelper.onActivityResult(requestCode, resultCode)
    }

    /**
     * Marks the exit as a back navigation, which stops onUserLeaveHint from entering
     * picture-in-picture and onDestroy from releasing the shared player.
     */
    override fun onBackPressed() {
        isNavigatingBack = true
        returnToCategoriesAndFinish()
    }

    /**
     * When finishing, foreground and picture-in-picture state are cleared, and the player is
     * released unless the exit was a back navigation. Outside picture-in-picture the view is
     * detached and the listener removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        currentPlayJob?.cancel()
        retryHandler.removeCallbacksAndMessages(null)
        if (isFinishing) {
            LivePlayerManager.setFullscreen(false)
            LivePlayerManager.setPipActive(false)
            if (!isNavigatingBack) {
                LivePlayerManager.stopAll()
            }
        }
        if (!isInPictureInPictureMode) {
            LivePlayerManager.detachView(playerView)
            LivePlayerManager.mainPlayer?.removeListener(playerListener)
        }
    }

    /**
     * Routes D-pad and media keys depending on whether the drawer is open. With it closed, Up and
     * Down change channel and Left opens the drawer. With it open, they move focus among search,
     * channels and categories, and typing goes into the search field.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val isDrawerOpen = drawerLayout.isDrawerOpen(GravityCompat.START)
        val focused = currentFocus
        // True when focus is on something other than the player view or the drawer, which in
        // practice means a controller button or a drawer view.
        val isFocusOnControl = focused != null && focused != playerView &&
            focused.id != R.id.player_view && focused.id != R.id.drawer_layout
        when (keyCode) {
            // Back first clears an active search, then closes the drawer. Only with the drawer
            // closed does it reach onBackPressed.
            KeyEvent.KEYCODE_BACK -> {
                if (isDrawerOpen) {
                    if (isSearchActive) {
                        clearSearch()
                        focusChannelList()
                        return true
                    }
                    drawerLayout.closeDrawer(GravityCompat.START)
                    return true
                }
            }
            // With the drawer closed, Enter only reveals the controller. Inside the drawer, Enter
            // on the search field opens the keyboard.
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (!isDrawerOpen) {
                    playerView.showController()
                    return true
                }
                if (searchEditText?.hasFocus() == true) {
                    showKeyboard()
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_CHANNEL_UP -> {
                if (!isDrawerOpen) {
                    btnNext?.performClick()
                    return true
                }
                // Inside the drawer, channel keys stay within the list and stop at its ends
                // instead of wrapping. For example, Channel Up on the last of 10 channels switches
                // to index 9 again, which is ignored if it is already playing.
                if (channelUrls.isNotEmpty()) {
                    val next = currentChannelIndex + 1
                    val last = channelUrls.lastIndex
                    switchChannel(if (next > last) last else next)
                    return true
                }
            }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (!isDrawerOpen) {
                    btnPrev?.performClick()
                    return true
                }
                if (channelUrls.isNotEmpty()) {
                    val previous = currentChannelIndex - 1
                    switchChannel(if (previous >= 0) previous else 0)
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Up changes channel unless the controller is fully visible and focus is on a
                // control, in which case it moves focus normally.
                if (!isDrawerOpen && (!playerView.isControllerFullyVisible || !isFocusOnControl)) {
                    btnPrev?.performClick()
                    return true
                }
                if (isDrawerOpen && channelListView.hasFocus()) {
                    // At the top of the channel list, move focus up to the search field
                    val manager = channelListView.layoutManager as? LinearLayoutManager
                    if ((manager?.findFirstVisibleItemPosition() ?: -1) == 0) {
                        searchEditText?.requestFocus()
                        showKeyboard()
                        return true
                    }
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (!isDrawerOpen && (!playerView.isControllerFullyVisible || !isFocusOnControl)) {
                    btnNext?.performClick()
                    return true
                }
                if (isDrawerOpen && searchEditText?.hasFocus() == true) {
                    hideKeyboard()
                    focusChannelList()
                    return true
                }
            }
            // Left opens the drawer unless the controller is visible and focus is on a control
            // that is neither Back nor Prev, so it still moves between controls mid-row. Inside
            // the drawer it moves from the channel list or search field to the categories.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (!isDrawerOpen) {
                    val current = currentFocus
                    val isFocusAtStart = current == null || current == playerView ||
                        current.id == R.id.btn_back || current.id == R.id.btn_prev_channel
                    if (!(playerView.isControllerFullyVisible && !isFocusAtStart && isFocusOnControl)) {
                        drawerLayout.openDrawer(GravityCompat.START)
                        focusChannelList()
                        return true
                    }
                } else if (channelListView.hasFocus() || searchEditText?.hasFocus() == true) {
                    focusCategoryList()
                    return true
                }
            }
            // Inside the drawer, Right moves from categories to channels, or closes the drawer
            // from anywhere else.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (isDrawerOpen) {
                    if (categoryListView.hasFocus()) {
                        focusChannelList()
                    } else {
                        drawerLayout.closeDrawer(GravityCompat.START)
                    }
                    return true
                }
            }
            else -> {
                if (isDrawerOpen && event != null) {
                    // Typing while the drawer is open goes into the search field
                    val typed = event.unicodeChar.toChar()
                    // Only letters and digits are captured. Other keys with a Unicode value fall
                    // through to normal handling.
                    if (Character.isLetterOrDigit(typed)) {
                        if (searchEditText?.hasFocus() != true) {
                            searchEditText?.requestFocus()
                        }
                        searchEditText?.append(typed.toString())
                        if (isTv) {
                            showKeyboard()
                        }
                        return true
                    }
                    // Delete removes the last character while the search field has focus. On an
                    // empty field the key goes to the default handling.
                    if (keyCode == KeyEvent.KEYCODE_DEL && searchEditText?.hasFocus() == true) {
                        val text = searchEditText?.text
                        if (text != null && text.length > 0) {
                            text.delete(text.length - 1, text.length)
                            return true
                        }
                        return super.onKeyDown(keyCode, event)
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * A new intent replaces the lists through parseIntent and then switches to its starting index.
     * The switch is skipped if that channel is already playing.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent != null) {
            val previousChannelId = playingChannelId
            setIntent(intent)
            parseIntent()
            if (channelUrls.isNotEmpty()) {
                if (playingChannelId != previousChannelId) playingChannelId = -1
                switchChannel(currentChannelIndex)
            }
        }
    }

    /**
     * When finishing, only LivePlayerManager state is cleared. Otherwise playback pauses unless
     * picture-in-picture is active.
     */
    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            LivePlayerManager.setFullscreen(false)
            LivePlayerManager.setPipActive(false)
            return
        }
        if (!isInPictureInPictureMode) {
            getPlayer()?.pause()
        }
    }

    /**
     * Leaving picture-in-picture re-attaches the view, resumes and shows controls. Entering it
     * hides the controller and disables it so it cannot appear over the small window.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        LivePlayerManager.setPipActive(isInPictureInPictureMode)

        if (!isInPictureInPictureMode) {
            hideSystemUI()
            LivePlayerManager.attachView(playerView, true)
            LivePlayerManager.resume()
            playerView.useController = true
            playerView.showController()
        } else {
            playerView.useController = false
            playerView.hideController()
        }
    }

    /**
     * Clears the back-navigation flag and marks the player as foreground. It starts the player
     * from scratch if LivePlayerManager has none, otherwise it re-attaches and resumes.
     */
    override fun onResume() {
        super.onResume()
        isNavigatingBack = false
        LivePlayerManager.setFullscreen(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode) {
            LivePlayerManager.setPipActive(true)
        }
        if (getPlayer() == null) {
            initializePlayer()
        } else {
            LivePlayerManager.attachView(playerView, true)
            LivePlayerManager.resume()
        }
        hideSystemUI()
    }

    /**
     * Stops any pending media-source build and retry. The view is detached only outside
     * picture-in-picture, so the small window keeps rendering.
     */
    override fun onStop() {
        super.onStop()
        currentPlayJob?.cancel()
        currentPlayJob = null
        retryHandler.removeCallbacksAndMessages(null)
        AnalyticsHelper.setVideoPlaying(false)
        if (isFinishing) {
            LivePlayerManager.setFullscreen(false)
            LivePlayerManager.setPipActive(false)
        }
        if (!isInPictureInPictureMode) {
            LivePlayerManager.detachView(playerView)
            LivePlayerManager.mainPlayer?.removeListener(playerListener)
        }
    }

    /**
     * Pressing Home while playing enters picture-in-picture, using params on API O and above and
     * the parameterless call on N. Back navigation and an existing picture-in-picture window are
     * skipped.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        if (isNavigatingBack) return

        // Try PIP if supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getPlayer()?.isPlaying == true && !isInPictureInPictureMode) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    enterPictureInPictureMode(PictureInPictureParams.Builder().build())
                } else {
                    enterPictureInPictureMode()
                }
            } catch (e: Exception) {
                Log.e("LocalPlayer", "Failed to enter PIP", e)
            }
        }
    }

    /**
     * Regaining window focus re-hides the system bars, except in picture-in-picture.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !isInPictureInPictureMode) hideSystemUI()
    }

    private fun isTurboUrl(url: String?): Boolean = false

    private fun registerTurboRecovery(url: String?) {}
}
