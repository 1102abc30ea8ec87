package com.telsara.app.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.airbnb.lottie.LottieAnimationView
import com.telsara.app.R
import com.telsara.app.api.LiveRepository
import com.telsara.app.model.Category
import com.telsara.app.model.live.NetflyCategory
import com.telsara.app.model.live.NetflyEpg
import com.telsara.app.util.AdsManager
import com.telsara.app.util.LocaleHelper
import org.json.JSONObject
import session.TurboSessionManager
import turbo.TurboEngine

@UnstableApi
class LocalPlayerActivityold : AppCompatActivity() {
    private lateinit var playerView: PlayerView
    private lateinit var drawerLayout: DrawerLayout
    /**
     * Null from onStop until onStart rebuilds it, and also when initializePlayer bails out early.
     * That is why every use goes through a safe call.
     */
    var player: ExoPlayer? = null
    private var sessionManager: TurboSessionManager? = null
    private var streamUrl: String? = null
    /**
     * JSON object text mapping header names to values, taken from the first server_headers entry.
     * It is applied only when the player is built, so later channel switches keep the same
     * headers.
     */
    private var headersJson: String? = null
    
    // UI Components
    lateinit var loadingSpinner: ProgressBar
    lateinit var errorText: TextView
    /**
     * Left-drawer list of categories; the channel list below it shows the channels of whichever
     * category was loaded last.
     */
    lateinit var categoryListView: RecyclerView
    lateinit var channelListView: RecyclerView
    private var epgText: TextView? = null
    private var categoryTitle: TextView? = null
    private var btnCloseDrawer: ImageView? = null

    // Navigation Buttons
    private var btnPrev: ImageButton? = null
    private var btnNext: ImageButton? = null
    private var btnList: ImageButton? = null
    private var btnQuality: ImageButton? = null
    private var btnAspectRatio: ImageButton? = null
    private var tvPlayerTitle: TextView? = null
    private var tvPlayerLogo: ImageView? = null
    private var btnFavorite: ImageButton? = null
    private var btnBack: ImageButton? = null

    // Favorite state of the current channel
    private var isFavorite: Boolean = false

    // Data
    private val liveRepository = LiveRepository()
    
    // Channels (from intent)
    var channelUrls: List<String> = emptyList()
    /**
     * Index i in channelUrls, channelNames, channelLogos and channelIds describes one channel.
     * parseIntent and loadChannelsForCategory replace all four together.
     */
    private var channelNames: List<String> = emptyList()
    private var channelLogos: List<String> = emptyList()
    var channelIds: List<Int> = emptyList()
    
    /**
     * Index into the channel lists of the channel last chosen. Loading a category resets it to 0
     * even though the old channel keeps playing.
     */
    var currentChannelIndex = 0
    /**
     * Id of the channel actually loaded into the player, or -1 for none. It drives the now-playing
     * highlight and lets switchChannel skip reloading a channel that is already playing.
     */
    var playingChannelId: Int = -1

    // Categories (fetched independently)
    var categories: List<Category> = emptyList()
    /**
     * Position in categories of the highlighted category, or -1 when none is selected. The prev
     * and next buttons cross into another category only when this is at least 0.
     */
    var selectedCategoryIndex: Int = -1

    /**
     * Category id from the "category_id" extra, used once categories arrive to preselect the
     * matching row.
     */
    private var initialCategoryId: Int = -1

    /**
     * Id of the most recent channel request. Responses for any other id are dropped, so a slow
     * earlier request cannot overwrite a later choice.
     */
    private var requestedCategoryId: Int = -1


    
    // Gesture
    private var touchStartY = 0f
    private var touchStartX = 0f
    /**
     * Captured on ACTION_DOWN. Each move computes the new level from this start value plus the
     * total swipe, not by adding steps.
     */
    private var startVolume = 0
    /**
     * Window brightness from 0 to 1 at touch start. A negative value means the system default and
     * is replaced by 0.5.
     */
    private var startBrightness = 0f
    private var isVolumeControl = false // true for volume, false for brightness
    
    // Brightness UI
    private var layoutBrightness: View? = null
    private var progressBrightness: ProgressBar? = null

    // Volume UI
    private var layoutVolume: View? = null
    private var progressVolume: ProgressBar? = null

    
    /**
     * Lazy because the system service can only be fetched once the activity has a context.
     */
    private val audioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    /**
     * Wraps the base context through LocaleHelper so that resources inflated in onCreate already
     * use the app's chosen locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    /**
     * Order matters here. Views are looked up after setContentView, and the controller views are
     * bound before parseIntent, because parseIntent calls updatePlayerTitle. parseIntent runs
     * before initializePlayer because it sets streamUrl and headersJson.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Force landscape orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Keeps the display awake for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_local_player)

        // Hides the status and navigation bars right away. They are hidden again on focus regain,
        // on PiP exit and when the controller hides.
        hideSystemUI()

        // Initialize views
        drawerLayout = findViewById(R.id.drawer_layout)
        playerView = findViewById(R.id.player_view)
        loadingSpinner = findViewById(R.id.loading_spinner)
        errorText = findViewById(R.id.error_text)
        channelListView = findViewById(R.id.rv_channel_list)
        categoryListView = findViewById(R.id.rv_category_list)
        epgText = findViewById(R.id.tv_epg)
        categoryTitle = findViewById(R.id.tv_category_title)

        layoutBrightness = findViewById(R.id.layout_brightness_slider)
        progressBrightness = findViewById(R.id.progress_brightness)
        layoutVolume = findViewById(R.id.layout_volume_slider)
        progressVolume = findViewById(R.id.progress_volume)

        // Needs playerView and the brightness and volume overlays, which the lines above have
        // already looked up.
        setupGestures()


        // Both drawer lists scroll vertically. Their adapters are attached later, once data
        // exists.
        channelListView.layoutManager = LinearLayoutManager(this)
        categoryListView.layoutManager = LinearLayoutManager(this)

        // Close Drawer Button
        btnCloseDrawer = findViewById(R.id.btn_close_drawer)
        // This button only closes the drawer; opening it is done with the list button or
        // DPAD_LEFT.
        btnCloseDrawer?.setOnClickListener {
            onDrawerToggleClick(this, it)
        }

        // Drawer listener
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {

        })

        // Interactive Controls Setup using named handlers
        setupPlayerControls()

        // Must precede initializePlayer, which refuses to start without the streamUrl set here.
        parseIntent()

        // onStart then sees a non-null player and does not build a second one.
        initializePlayer()

        // Fetch categories independently for sidebar
        fetchCategories()
    }




    


    /**
     * Builds a new adapter over the live categories list and selectedCategoryIndex, so it is
     * called again whenever either of them changes.
     */
    private fun setupCategoryList() {
        val adapter = object : RecyclerView.Adapter<CategoryItemViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryItemViewHolder {
                val view = layoutInflater.inflate(R.layout.item_category_list, parent, false)
                return CategoryItemViewHolder(view)
            }

            override fun onBindViewHolder(holder: CategoryItemViewHolder, position: Int) {
                val category = categories[position]
                // Only the row whose position equals selectedCategoryIndex gets the highlight; -1
                // highlights none.
                holder.bind(category, position == selectedCategoryIndex)
                holder.itemView.setOnClickListener {
                    selectedCategoryIndex = position
                    // Rebinds every row so the old highlight clears and the new one appears.
                    notifyDataSetChanged()
                    // Both navigation flags are false, so a category tap only fills the channel
                    // list and the current stream keeps playing.
                    loadChannelsForCategory(category, false, false)
                }
            }

            override fun getItemCount(): Int = categories.size
        }
        categoryListView.adapter = adapter
    }

    /**
     * Looks up the id at currentChannelIndex and returns silently when the index is outside
     * channelIds. The repository callback is moved to the main thread before touching the view.
     */
    private fun loadEpgForCurrentChannel() {
        val channelId = channelIds.getOrNull(currentChannelIndex) ?: return
        liveRepository.getEpgs(channelId, null) { epgs, _ ->
            runOnUiThread {
                if (epgs != null && epgs.isNotEmpty()) {
                    epgText?.visibility = View.VISIBLE
                    epgText?.text = buildEpgText(epgs)
                } else {
                    // A null or empty EPG result hides the text rather than showing an empty box.
                    epgText?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Treats the first entry as the current programme and the second as the next one. For example,
     * [A, B, C] gives "NOW: A\nNEXT: B", [A] gives "NOW: A" and an empty list gives "". A null
     * name prints as an empty string after the label.
     */
    private fun buildEpgText(epgs: List<NetflyEpg>): String {
        val current = epgs.getOrNull(0)
        val next = epgs.getOrNull(1)

        val sb = StringBuilder()
        if (current != null) sb.append("NOW: ").append(current.name ?: "")
        if (next != null) {
            if (sb.isNotEmpty()) sb.append("\n")
            sb.append("NEXT: ").append(next.name ?: "")
        }
        return sb.toString()
    }

    /**
     * An empty URL list detaches the adapter, which clears the drawer. Otherwise a new adapter is
     * built over the current lists, and its row count follows channelUrls.
     */
    private fun setupChannelList() {
        if (channelUrls.isEmpty()) {
            channelListView.adapter = null
            return
        }

        val adapter = object : RecyclerView.Adapter<ChannelItemViewHolder>() {
            // Highest position already animated by this adapter. Rows only animate the first time
            // they scroll into view, and each rebuild starts again at -1.
            var lastPosition = -1

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelItemViewHolder {
                val view = layoutInflater.inflate(R.layout.item_channel_list, parent, false)
                return ChannelItemViewHolder(view)
            }

            override fun onBindViewHolder(holder: ChannelItemViewHolder, position: Int) {
                val name = channelNames.getOrNull(position) ?: ""
                val logo = channelLogos.getOrNull(position)
                val cid = channelIds.getOrNull(position)
                // Compares ids rather than positions, so after browsing to another category the
                // highlight appears only if the playing channel is also in that list.
                val isPlaying = cid != null && cid == playingChannelId

                holder.bind(name, logo, isPlaying)

                setAnimation(holder.itemView, position)

                holder.itemView.setOnClickListener {
                    // switchChannel may wait for an ad, but the drawer closes at once.
                    switchChannel(position)
                    drawerLayout.closeDrawer(GravityCompat.START)
                }
            }

            private fun setAnimation(viewToAnimate: View, position: Int) {
                if (position > lastPosition) {
                    val animation = AnimationUtils.loadAnimation(this@LocalPlayerActivityold, R.anim.item_animation_fall_down)
                    viewToAnimate.startAnimation(animation)
                    lastPosition = position
                }
            }

            override fun getItemCount(): Int = channelUrls.size
        }

        channelListView.adapter = adapter

        // Scrolls the drawer to the playing channel when it is in the shown list; indexOf gives -1
        // otherwise.
        val idx = channelIds.indexOf(playingChannelId)
        if (idx >= 0) channelListView.scrollToPosition(idx)
    }

    /**
     * Rows are recycled, so bind sets the colour, animation and logo in both branches to clear
     * state left by the previous channel.
     */
    class ChannelItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameText: TextView = view.findViewById(R.id.tv_channel_name)
        private val logoImage: ImageView = view.findViewById(R.id.img_channel_icon)
        private val animView: LottieAnimationView = view.findViewById(R.id.anim_now_playing)
        private val tvNowPlaying: TextView = view.findViewById(R.id.tv_now_playing)

        fun bind(name: String, logo: String?, isPlaying: Boolean) {
            nameText.text = name

            val context = itemView.context

            if (isPlaying) {
                animView.visibility = View.VISIBLE
                // Skips restarting the now-playing animation when an already playing row is bound
                // again, so it does not jump back to its first frame.
                if (!animView.isAnimating) {
                    animView.playAnimation()
                }
                nameText.setTextColor(ContextCompat.getColor(context, R.color.secondary))
            } else {
                animView.visibility = View.GONE
                animView.cancelAnimation()
                nameText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            }

            // Loads the logo with Glide using a cross-fade; a null or empty logo shows the
            // placeholder drawable directly.
            if (!logo.isNullOrEmpty()) {
                Glide.with(context).load(logo)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.ic_dashboard_black_24dp)
                    .error(R.drawable.ic_dashboard_black_24dp)
                    .fitCenter()
                    .into(logoImage)
            } else {
                logoImage.setImageResource(R.drawable.ic_dashboard_black_24dp)
            }

            itemView.isSelected = isPlaying
        }
    }

    /**
     * Same recycling rule as the channel rows: bind resets the indicators, colours, background and
     * icon for both states.
     */
    class CategoryItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameText: TextView = view.findViewById(R.id.tv_category_name)
        private val iconImage: ImageView = view.findViewById(R.id.img_category_icon)
        private val indicatorLeft: View = view.findViewById(R.id.indicator_selected)
        private val indicatorRight: View = view.findViewById(R.id.indicator_selected_right)

        fun bind(category: Category, isSelected: Boolean) {
            nameText.text = category.name

            val context = itemView.context
            if (isSelected) {
                indicatorLeft.visibility = View.VISIBLE
                indicatorRight.visibility = View.VISIBLE
                nameText.setTextColor(ContextCompat.getColor(context, R.color.secondary))
                // Translucent white background behind the selected category.
                itemView.setBackgroundColor(android.graphics.Color.parseColor("#33FFFFFF"))
            } else {
                indicatorLeft.visibility = View.GONE
                indicatorRight.visibility = View.GONE
                nameText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
                itemView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }

            if (!category.icon.isNullOrEmpty()) {
                Glide.with(context)
                    .load(category.icon)
                    .placeholder(R.drawable.ic_dashboard_black_24dp)
                    .error(R.drawable.ic_dashboard_black_24dp)
                    .into(iconImage)
            } else {
                iconImage.setImageResource(R.drawable.ic_dashboard_black_24dp)
            }

            itemView.isSelected = isSelected
        }
    }

    /**
     * Clears the channel list and shows the spinner at once, then fills the four lists when the
     * repository answers on the main thread. navigateFirst or navigateLast then switches to the
     * first or last channel; with neither set, playback is left alone.
     */
    fun loadChannelsForCategory(category: Category, navigateFirst: Boolean, navigateLast: Boolean) {
        categoryTitle?.text = category.name
        requestedCategoryId = category.id
        loadingSpinner.visibility = View.VISIBLE
        channelListView.adapter = null

        liveRepository.getChannelsByCategory(category.id) { channels, _ ->
            runOnUiThread {
                // Example: tapping category 3 and then 5 sets requestedCategoryId to 5. If
                // category 3's answer arrives last, it stops here and the spinner stays until
                // category 5's answer lands.
                if (category.id != requestedCategoryId) return@runOnUiThread
                loadingSpinner.visibility = View.GONE
                if (channels != null) {
                    channelNames = channels.map { it.name }
                    channelLogos = channels.map { it?.logo?.replace("`", "")?.replace("\"", "")?.trim() ?: "" }
                    // The URL is chosen in order: turboUrl, then the first playUrlList entry of
                    // type 1, then "".
                    channelUrls = channels.map { channel ->
                        channel.turboUrl 
                            ?: channel.playUrlList?.find { it.type == 1 }?.playUrl
                            ?: ""
                    }
                    channelIds = channels.map { it.id }
                    // Reset here while the old channel may still be playing, so
                    // currentChannelIndex and playingChannelId can disagree until the next switch.
                    currentChannelIndex = 0
                    setupChannelList()

                    // navigateFirst wins if both flags are true, and nothing switches when the
                    // category has no channels.
                    if (navigateFirst && channelUrls.isNotEmpty()) {
                        switchChannel(0)
                    } else if (navigateLast && channelUrls.isNotEmpty()) {
                        switchChannel(channelUrls.size - 1)
                    }
                } else {
                    // On a failed request the lists are emptied and setupChannelList detaches the
                    // adapter.
                    channelNames = emptyList()
                    channelLogos = emptyList()
                    channelUrls = emptyList()
                    channelIds = emptyList()
                    setupChannelList()
                }
            }
        }
    }

    private fun initializePlayer() {
        val url = streamUrl
        if (url.isNullOrEmpty()) {
            showError("No stream URL provided")
            return
        }

        loadingSpinner.visibility = View.VISIBLE

        var finalUrl = url

        // If it's a turbo:// URL, resolve it through the turbo engine
        if (finalUrl.startsWith("turbo://")) {

            val supportedAbis = android.os.Build.SUPPORTED_ABIS
            // Only the device's preferred ABI, the first entry, is checked.
            if (!supportedAbis.isNullOrEmpty() && supportedAbis[0].startsWith("x86", ignoreCase = true)) {
                 Log.e("LocalPlayer", "we dont supported on x86/emulator, skipping native init")
                 showError("we dont not supported device (x86/emulator)")
                return
            }

            TurboEngine.instance(this).start(
                username = "netfly",
                port = 63000,
                useNative = true
            )
            finalUrl = TurboEngine.instance(this).resolve(finalUrl)
        }

        // HTTP data source with optional custom headers and user agent
        val userAgent = intent.getStringExtra("User-Agent")
        val headers = headersJson

        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)

        // Each value is read with getString. If parsing throws part way, the headers already
        // stored stay applied, because the factory is updated after every key.
        if (!headers.isNullOrEmpty()) {
            try {
                val headersObj = JSONObject(headers)
                val keys = headersObj.keys()
                // setDefaultRequestProperties replaces all properties, so pass every header read so far
                val headerMap = mutableMapOf<String, String>()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = headersObj.getString(key)
                    headerMap[key] = value
                    httpDataSourceFactory.setDefaultRequestProperties(headerMap)
                }
            } catch (e: Exception) {
                Log.e("LocalPlayer", "Error parsing headers", e)
            }
        }

        // Applied after the headers, so it sets the user agent through the dedicated setter.
        if (!userAgent.isNullOrEmpty()) {
            httpDataSourceFactory.setUserAgent(userAgent)
        }

        // Both manifest and progressive sources use the HTTP factory built above.
        val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory)

        // Optimize buffering for low latency
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                5000, // Min buffer
                15000, // Max buffer
                1500, // Start playing after 1.5s of data
                2000  // Re-start playing after 2s of data
            )
            .build()

        // Built once here; proceedToSwitchChannel reuses this instance and only onStop releases
        // it.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build()

        playerView.player = player

        // Set up TurboSession lifecycle manager (turbo:// URLs only)
        if (streamUrl?.startsWith("turbo://") == true) {
            sessionManager = TurboSessionManager(
                context = this,
                exoPlayer = player,
                turboUrl = streamUrl ?: ""
            ).also { it.start() }
        }

        // buildMediaItem adds a MIME hint where the URL reveals DASH or HLS.
        val mediaItem = buildMediaItem(finalUrl)
        player?.setMediaItem(mediaItem)
        player?.prepare()
        // Playback starts on its own as soon as enough data is buffered.
        player?.playWhenReady = true

        // Playback state listener
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Reaching READY also clears any error text left from an earlier channel.
                if (playbackState == Player.STATE_READY) {
                    loadingSpinner.visibility = View.GONE
                    errorText.visibility = View.GONE
                }
            }

            // Shows the message and does not retry. Choosing the same channel again reloads it,
            // because it is not playing.
            override fun onPlayerError(error: PlaybackException) {
                loadingSpinner.visibility = View.GONE
                showError(error.localizedMessage ?: "Playback error")
            }
        })
        
        // Load EPG and favorite status
        if (channelUrls.isNotEmpty()) {
            // A stream given only by server_urls or intent data has no channel id, so EPG and
            // favourite state are skipped.
            loadEpgForCurrentChannel()
            checkFavoriteStatus()
        }
    }

    /**
     * Out-of-range indexes are ignored. The playing channel is skipped only while actually playing, so
     * choosing it again after an error or while buffering reloads it. Playback pauses before the
     * interstitial, and the real switch runs in the AdsManager callback.
     */
    private fun switchChannel(index: Int) {
        if (index < 0 || index >= channelUrls.size) return

        // If same channel is already playing, don't switch
        if (channelIds.getOrNull(index) == playingChannelId && player?.isPlaying == true) return

        // Pause current playback immediately
        player?.pause()

        // Show interstitial ad before loading new channel
        AdsManager.showInterstitial(this) {
            // The switch runs only when AdsManager invokes this callback.
            proceedToSwitchChannel(index)
        }
    }
    
    private fun buildMediaItem(url: String): MediaItem {
        val builder = MediaItem.Builder().setUri(Uri.parse(url))
        if (url.contains("me_channel")) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD)
        } else if (url.endsWith(".mpd") || url.contains(".mpd?")) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD)
        } else if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        }
        return builder.build()
    }

    /**
     * Expects an index already range-checked by switchChannel. The index, playingChannelId and
     * streamUrl are updated first, so the rebuilt list highlights the new row and a later rebuild
     * in onStart plays this channel.
     */
    private fun proceedToSwitchChannel(index: Int) {
        currentChannelIndex = index
        val newUrl = channelUrls[index]

        playingChannelId = channelIds[index]
        streamUrl = newUrl

        loadingSpinner.visibility = View.VISIBLE

        // Stop current session
        player?.stop()
        // The old session is released before the player gets a new item, and a fresh one is
        // created below only for turbo channels.
        sessionManager?.release()
        sessionManager = null
        // Rebuilds the drawer so the now-playing mark moves to the new channel.
        setupChannelList()


        // Check for x86/emulator
        if (newUrl.startsWith("turbo://")) {
            val supportedAbis = android.os.Build.SUPPORTED_ABIS
            if (!supportedAbis.isNullOrEmpty() && supportedAbis[0].startsWith("x86", ignoreCase = true)) {
                 // Returns with the player stopped and the spinner still visible behind the error
                 // text.
                 showError("Turbo engine not supported on this device (x86/emulator)")
                return
            }

            // Called on every switch to a turbo channel, with the same arguments as in
            // initializePlayer.
            TurboEngine.instance(this).start(
                username = "netfly",
                port = 63000,
                useNative = true
            )

        }
        
        // Resolve turbo:// if needed
        var finalUrl = newUrl
        if (finalUrl.startsWith("turbo://")) {
            finalUrl = TurboEngine.instance(this).resolve(finalUrl)
        }

        val mediaItem = buildMediaItem(finalUrl)

        // Same player instance, so the headers and user agent set at build time still apply.
        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.playWhenReady = true


        // Recreate TurboSessionManager (turbo:// channels only)
        if (streamUrl?.startsWith("turbo://") == true) {
            sessionManager = TurboSessionManager(
                context = this,
                exoPlayer = player,
                turboUrl = streamUrl ?: ""
            ).also { it.start() }
        }

        // Title, logo, EPG and favourite state all read currentChannelIndex, which was set above.
        updatePlayerTitle()
        loadEpgForCurrentChannel()
        checkFavoriteStatus()

        channelListView.scrollToPosition(currentChannelIndex)
    }


    /**
     * The stream comes from the first server_urls entry or else the intent data URI. The channel
     * extras are used only when all four lists are present, and then the starting channel's URL
     * replaces that stream.
     */
    private fun parseIntent() {
        val serverUrls = intent.getStringArrayListExtra("server_urls")
        streamUrl = if (!serverUrls.isNullOrEmpty()) serverUrls[0] else intent.data?.toString()

        val serverHeaders = intent.getStringArrayListExtra("server_headers")
        if (!serverHeaders.isNullOrEmpty()) {
            // Left unchanged when the intent has no server_headers, so a new intent keeps the
            // earlier headers.
            headersJson = serverHeaders[0]
        }
        
        val urls = intent.getStringArrayListExtra("iptv_channel_urls")
        val names = intent.getStringArrayListExtra("iptv_channel_names")
        val logos = intent.getStringArrayListExtra("iptv_channel_logos")
        val ids = intent.getIntegerArrayListExtra("iptv_channel_ids")
        // Re-read on every intent. It only takes effect when categories are applied afterwards.
        initialCategoryId = intent.getIntExtra("category_id", -1)

        if (urls != null && names != null && logos != null && ids != null) {
            channelUrls = urls
            channelNames = names
            channelLogos = logos
            channelIds = ids

            if (urls.isNotEmpty()) {
                // Clamps the requested start index. For example, 7 with five channels gives 4, and
                // -2 gives 0.
                val startIndex = intent.getIntExtra("iptv_initial_index", 0).coerceIn(0, channelUrls.size - 1)
                currentChannelIndex = startIndex
                streamUrl = urls[startIndex]
                // Setting this before playback lets onNewIntent tell whether the requested channel
                // is the one already playing.
                playingChannelId = channelIds[currentChannelIndex]
            } else {
                currentChannelIndex = 0
                showError("No channels found")
            }

            // Re-hide system bars when the controller hides
            playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
               onControllerVisibilityChanged(this, visibility)
            })

            // The channel drawer and the controller title are filled here, before the player has
            // started.
            setupChannelList()
            updatePlayerTitle()
        }
    }

    /**
     * Shows an empty title when the index is outside channelNames. The logo view may be missing
     * from the controller layout, in which case nothing is loaded.
     */
    private fun updatePlayerTitle() {
        val channelName = channelNames.getOrNull(currentChannelIndex) ?: ""
        
        tvPlayerTitle?.text = channelName
        
        val logoUrl = channelLogos.getOrNull(currentChannelIndex)
        tvPlayerLogo?.let { logoView ->
            if (!logoUrl.isNullOrEmpty()) {
                Glide.with(logoView.context)
                    .load(logoUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.ic_dashboard_black_24dp)
                    .error(R.drawable.ic_dashboard_black_24dp)
                    .fitCenter()
                    .into(logoView)
            } else {
                logoView.setImageResource(R.drawable.ic_dashboard_black_24dp)
            }
        }
    }

    /**
     * Leaves loadingSpinner as it is; each caller decides whether to hide it.
     */
    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    /**
     * The repository callback may arrive off the main thread, so the result is passed on to
     * onCategoriesFetched.
     */
    private fun fetchCategories() {
        liveRepository.getCategories { categories, errorMessage -> onCategoriesFetched(this, categories, errorMessage) }
    }

    /**
     * Moves to the main thread. The error message is not used, and a null list leaves the
     * categories untouched.
     */
    private fun onCategoriesFetched(activityold: LocalPlayerActivityold, fetchedCategories: List<NetflyCategory>?, errorMessage: String?) {
        activityold.runOnUiThread { applyCategories(fetchedCategories, activityold) }
    }

    /**
     * Sorts by index with missing indexes last; for example, indexes [3, null, 1] become [1, 3,
     * null]. Icons prefer logoUrl over logo after the same quote cleaning as channel logos, and a
     * missing id becomes 0.
     */
    private fun applyCategories(fetchedCategories: List<NetflyCategory>?, activityold: LocalPlayerActivityold) {
        if (fetchedCategories != null) {
            val sorted = fetchedCategories.sortedWith { a, b ->
                (a.index ?: Int.MAX_VALUE).compareTo(b.index ?: Int.MAX_VALUE)
            }
            activityold.categories = sorted.map {
                val cleanIcon = it.logoUrl?.replace("`", "")?.replace("\"", "")?.trim() ?: it.logo?.replace("`", "")?.replace("\"", "")?.trim()
                Category(
                    id = it.categoryId ?: 0,
                    name = it.name,
                    icon = cleanIcon,
                    background = cleanIcon,
                    0
                )
            }.filter { it.id != 650 && (it.name?.contains("Test") != true) }

            // Only highlights and titles the matching category. Its channels are not loaded,
            // because the channel lists from the intent are already shown. When there is no match,
            // the index becomes -1.
            if (activityold.initialCategoryId != -1) {
                val index = activityold.categories.indexOfFirst { it.id == activityold.initialCategoryId }
                activityold.selectedCategoryIndex = index
                if (index >= 0) {
                    val category = activityold.categories[index]
                    activityold.categoryTitle?.text = category.name
                }
            }

            // The adapter is created only after the first successful fetch, so the category drawer
            // stays empty until then.
            activityold.setupCategoryList()

            // Scroll the category list to the selected category on startup
            val selIdx = activityold.selectedCategoryIndex
            // Scrolls only when the preselected category was found.
            if (selIdx >= 0) activityold.categoryListView.scrollToPosition(selIdx)
        }
    }

    /**
     * Reads the stored state synchronously and caches it in isFavorite, which onFavoriteClick uses
     * to decide between adding and removing.
     */
    private fun checkFavoriteStatus() {
        val channelId = channelIds.getOrNull(currentChannelIndex) ?: return
        isFavorite = com.telsara.app.util.FavoriteManager.isFavorite(this, channelId)
        if (isFavorite) {
            btnFavorite?.setImageResource(com.telsara.app.R.drawable.ic_favorite_white_24dp)
            btnFavorite?.setColorFilter(ContextCompat.getColor(this, com.telsara.app.R.color.secondary))
        } else {
            btnFavorite?.setImageResource(com.telsara.app.R.drawable.ic_favorite_border_white_24dp)
            btnFavorite?.setColorFilter(ContextCompat.getColor(this, android.R.color.white))
        }
    }

    /**
     * Cycles FIT, FILL, ZOOM, FIXED_WIDTH and back to FIT. Any other current mode, such as
     * FIXED_HEIGHT, goes to FIT.
     */
    private fun toggleAspectRatio() {
        val nextMode = when (playerView.resizeMode) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        playerView.resizeMode = nextMode
        
        val modeName = when (nextMode) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> "Fit Screen"
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> "Fill Screen"
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "Zoom"
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH -> "Fixed Width"
            else -> "Fit"
        }
        Toast.makeText(this, "Aspect Ratio: $modeName", Toast.LENGTH_SHORT).show()
    }

    /**
     * Lists "Auto" plus one row per track across all supported video groups. trackIndices runs one
     * behind qualityOptions, so row p above 0 maps to trackIndices[p - 1].
     */
    private fun showQualitySelectionDialog() {
        // With no player, for example after onStop, the dialog is not shown.
        val exoPlayer = player ?: return
        
        // Find video track groups
        val videoTracks = exoPlayer.currentTracks.groups.filter { 
            it.type == C.TRACK_TYPE_VIDEO && it.isSupported 
        }
        
        if (videoTracks.isEmpty()) {
            Toast.makeText(this, "No video tracks available", Toast.LENGTH_SHORT).show()
            return
        }

        // Build quality options list: Auto followed by one entry per video track
        val qualityOptions = mutableListOf<String>()
        // groupIndex counts within the filtered videoTracks, not currentTracks.groups, and the
        // click handler indexes videoTracks the same way.
        val trackIndices = mutableListOf<Pair<Int, Int>>() // Group index, Track index
        
        qualityOptions.add("Auto")
        
        var selectedIndex = 0 // Default to Auto
        
        val currentOverrides = exoPlayer.trackSelectionParameters.overrides
        
        videoTracks.forEachIndexed { groupIndex, group ->
            val mediaGroup = group.mediaTrackGroup
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                val height = format.height
                val bitrate = format.bitrate
                
                // Without a height, the label uses bitrate; for example, 2500000 bps gives
                // "Bitrate: 2500kbps".
                val label = if (height > 0) "${height}p" else "Bitrate: ${bitrate / 1000}kbps"
                qualityOptions.add(label)
                trackIndices.add(Pair(groupIndex, trackIndex))
                
                // Check if this is the currently selected override
                if (currentOverrides.containsKey(mediaGroup)) {
                    val override = currentOverrides[mediaGroup]
                    if (override != null && override.trackIndices.contains(trackIndex)) {
                        // Points at the row of a track named in the existing override. If none
                        // matches, Auto stays marked.
                        selectedIndex = qualityOptions.size - 1
                    }
                }
            }
        }
        
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_quality_selection)
        
        // Customize dialog window size (40% of screen width)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = attributes
            // The dialog takes 40% of the screen width; for example, 1920 px gives 768 px.
            params.width = (resources.displayMetrics.widthPixels * 0.4f).toInt()
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            attributes = params
            setGravity(Gravity.CENTER)
        }
        
        val rv = dialog.findViewById<RecyclerView>(R.id.rv_quality_options)
        rv.layoutManager = LinearLayoutManager(this)
        
        rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = layoutInflater.inflate(R.layout.item_quality_option, parent, false)
                return object : RecyclerView.ViewHolder(view) {}
            }
            
            override fun getItemCount() = qualityOptions.size
            
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val tvName = holder.itemView.findViewById<TextView>(R.id.tv_quality_name)
                val imgCheck = holder.itemView.findViewById<ImageView>(R.id.img_check)
                
                tvName.text = qualityOptions[position]
                
                // Highlight selected
                if (position == selectedIndex) {
                    tvName.setTextColor(ContextCompat.getColor(this@LocalPlayerActivityold, com.telsara.app.R.color.secondary))
                    tvName.typeface = android.graphics.Typeface.DEFAULT_BOLD
                    imgCheck.visibility = View.VISIBLE
                } else {
                    tvName.setTextColor(ContextCompat.getColor(this@LocalPlayerActivityold, com.telsara.app.R.color.on_surface))
                    tvName.typeface = android.graphics.Typeface.DEFAULT
                    imgCheck.visibility = View.GONE
                }
                
                holder.itemView.setOnClickListener {
                    // Auto removes video overrides so adaptive selection resumes.
                    if (position == 0) {
                        // Auto mode: clear video track overrides
                        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
                            .buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                            .build()
                        Toast.makeText(this@LocalPlayerActivityold, "Quality: Auto", Toast.LENGTH_SHORT).show()
                    } else {
                        // Select the exact override
                        val (groupIdx, trackIdx) = trackIndices[position - 1]
                        val mediaGroup = videoTracks[groupIdx].mediaTrackGroup
                        val override = TrackSelectionOverride(mediaGroup, listOf(trackIdx))
                        
                        // setOverrideForType replaces any earlier video override, so only one
                        // fixed quality is active at a time.
                        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
                            .buildUpon()
                            .setOverrideForType(override)
                            .build()
                        Toast.makeText(this@LocalPlayerActivityold, "Quality: ${qualityOptions[position]}", Toast.LENGTH_SHORT).show()
                    }
                    dialog.dismiss()
                }
            }
        }
        
        dialog.show()
    }

    /**
     * On API 30 and up, the insets controller hides the bars and lets a swipe show them briefly.
     * Older versions use the immersive-sticky flags instead.
     */
    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.hide(android.view.WindowInsets.Type.systemBars())
                controller.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }

    /**
     * Closes the start drawer; neither argument is read.
     */
    private fun onDrawerToggleClick(activityold: LocalPlayerActivityold, it: View) {
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * Bars shown while the controller was up are hidden again once it goes away.
     */
    private fun onControllerVisibilityChanged(activityold: LocalPlayerActivityold, visibility: Int) {
        if (visibility == View.GONE) {
            hideSystemUI()
        }
    }

    /**
     * Every touch on the player goes to onPlayerTouch first; a false result lets PlayerView handle
     * the event itself.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupGestures() {
        playerView.setOnTouchListener { v, event ->
            onPlayerTouch(this, v, event)
        }
    }

    /**
     * The screen half chosen at ACTION_DOWN picks volume on the right and brightness on the left.
     * A move changes the level only after 50 px of vertical travel, scaled by 1.5 times the
     * swipe's share of the screen height.
     */
    private fun onPlayerTouch(activityold: LocalPlayerActivityold, v: View, event: MotionEvent): Boolean {
        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels.toFloat()

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                 // While the drawer is open, touches are left to it and no gesture starts.
                 if (drawerLayout.isDrawerOpen(GravityCompat.START)) return false
                touchStartX = event.x
                touchStartY = event.y
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                startBrightness = window.attributes.screenBrightness
                if (startBrightness < 0) startBrightness = 0.5f 
                
                isVolumeControl = event.x > width / 2
                // Returning false keeps taps working for PlayerView's own controller toggling.
                return false 
            }
            MotionEvent.ACTION_MOVE -> {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) return false
                val diffY = touchStartY - event.y
                if (Math.abs(diffY) > 50) { // Threshold
                    // Swiping up gives a positive value; a 360 px swipe on a 1080 px tall screen
                    // gives about 0.33.
                    val percentage = diffY / height

                    if (isVolumeControl) {
                        layoutVolume?.visibility = View.VISIBLE
                        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        // Example: maximum 15, start 5, percentage 0.33 gives 0.33 × 15 × 1.5 ≈
                        // 7.5, truncated to 7, so the volume becomes 12, clamped to 0..15. Flags
                        // of 0 keep the system volume panel hidden.
                        val newVolume = (startVolume + (percentage * maxVolume * 1.5).toInt()).coerceIn(0, maxVolume)
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
                        progressVolume?.progress = (newVolume * 100 / maxVolume)
                    } else {
                        layoutBrightness?.visibility = View.VISIBLE
                        // Example: start 0.5 plus 0.33 × 1.5 gives about 1.0, clamped to 0..1. It
                        // changes only this window's brightness, not the system setting.
                        val newBrightness = (startBrightness + percentage * 1.5f).coerceIn(0f, 1f)
                        val lp = window.attributes
                        lp.screenBrightness = newBrightness
                        window.attributes = lp
                        progressBrightness?.progress = (newBrightness * 100).toInt()
                    }
                    // Consuming moves past the threshold keeps PlayerView from treating the swipe
                    // as its own gesture.
                    return true 
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Both overlays hide when the finger lifts, whichever one was shown.
                layoutVolume?.visibility = View.GONE
                layoutBrightness?.visibility = View.GONE
            }
        }
        return false
    }

    /**
     * Channel up and down stop at the ends of the list instead of wrapping or changing category,
     * unlike the on-screen buttons. At an end, switchChannel gets the current index and does
     * nothing if that channel is already playing.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // With no channel list, every key gets the default handling.
        if (channelUrls.isEmpty()) {
            return super.onKeyDown(keyCode, event)
        }
        
        when (keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_NEXT -> {
                val nextIdx = currentChannelIndex + 1
                switchChannel(if (nextIdx > channelUrls.lastIndex) channelUrls.lastIndex else nextIdx)
                return true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                val prevIdx = currentChannelIndex - 1
                switchChannel(if (prevIdx < 0) 0 else prevIdx)
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left opens the drawer only while the controller is not fully shown; otherwise it
                // is passed on for focus movement inside the controller.
                if (!drawerLayout.isDrawerOpen(GravityCompat.START) && !playerView.isControllerFullyVisible) {
                    drawerLayout.openDrawer(GravityCompat.START)
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                    return true
                }
            }
            // With the drawer open, the default handling lets the focused list row take the press;
            // otherwise the press brings up the controller.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    return super.onKeyDown(keyCode, event)
                }
                
                playerView.showController()
                return true
            }
        }
        
        return super.onKeyDown(keyCode, event)
    }

    // ===== BUTTON HANDLERS =====

    private fun onPrevChannelClick(activityold: LocalPlayerActivityold, it: View) {
        // Plays the previous channel. At the first channel with a category selected, it moves to
        // the previous category, wrapping from the first category to the last, and plays that
        // category's last channel once it loads. Without a selected category, it wraps to the last
        // channel of the current list.
        if (channelUrls.isEmpty()) return
        if (currentChannelIndex > 0) {
            switchChannel(currentChannelIndex - 1)
        } else if (categories.isNotEmpty() && selectedCategoryIndex >= 0) {
            // Example: with four categories and index 0 selected, the new index is 3.
            val newCatIndex = if (selectedCategoryIndex - 1 < 0) categories.size - 1 else selectedCategoryIndex - 1
            selectedCategoryIndex = newCatIndex
            setupCategoryList()
            // The switch happens later, inside the load callback, through navigateLast.
            loadChannelsForCategory(categories[newCatIndex], navigateFirst = false, navigateLast = true)
            categoryListView.scrollToPosition(newCatIndex)
        } else {
            switchChannel(channelUrls.lastIndex)
        }
    }

    /**
     * Mirror of the previous-channel handler: past the last channel it moves to the next category,
     * wrapping from the last to 0, and plays its first channel. Without a selected category, it
     * wraps to channel 0.
     */
    private fun onNextChannelClick(activityold: LocalPlayerActivityold, it: View) {
        if (channelUrls.isEmpty()) return
        if (currentChannelIndex < channelUrls.lastIndex) {
            switchChannel(currentChannelIndex + 1)
        } else if (categories.isNotEmpty() && selectedCategoryIndex >= 0) {
            val newCatIndex = if (selectedCategoryIndex + 1 >= categories.size) 0 else selectedCategoryIndex + 1
            selectedCategoryIndex = newCatIndex
            // Rebuilt so the category highlight moves before the channels arrive.
            setupCategoryList()
            loadChannelsForCategory(categories[newCatIndex], navigateFirst = true, navigateLast = false)
            categoryListView.scrollToPosition(newCatIndex)
        } else {
            switchChannel(0)
        }
    }

    /**
     * Toggles the start drawer from the controller's list button.
     */
    private fun onDrawerMenuClick(activityold: LocalPlayerActivityold, it: View) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    private fun onQualityClick(activityold: LocalPlayerActivityold, it: View) {
        showQualitySelectionDialog()
    }

    /**
     * Needs API 26 and a playing player; the default parameters are used.
     */
    private fun onPipClick(activityold: LocalPlayerActivityold, it: View) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (player != null && player!!.isPlaying) {
                val params = PictureInPictureParams.Builder().build()
                enterPictureInPictureMode(params)
            } else {
                Toast.makeText(this, "Start playback before entering PiP", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Picture in Picture not supported on this device", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onAspectRatioClick(activityold: LocalPlayerActivityold, it: View) {
        toggleAspectRatio()
    }

    /**
     * Decides between adding and removing from the cached isFavorite and updates the button and
     * the cache directly, without reading FavoriteManager again. Returns when the current index
     * has no id.
     */
    private fun onFavoriteClick(activityold: LocalPlayerActivityold, it: View) {
        val channelId = channelIds.getOrNull(currentChannelIndex) ?: return
        val name = channelNames.getOrNull(currentChannelIndex) ?: ""
        val logo = channelLogos.getOrNull(currentChannelIndex)

        if (!isFavorite) {
            val favoriteChannel = com.telsara.app.util.FavoriteChannel(
                id = channelId,
                name = name,
                logo = logo
            )
            com.telsara.app.util.FavoriteManager.addFavorite(this, favoriteChannel)
            isFavorite = true
            btnFavorite?.setImageResource(com.telsara.app.R.drawable.ic_favorite_white_24dp)
            btnFavorite?.setColorFilter(ContextCompat.getColor(this, com.telsara.app.R.color.secondary))
            android.widget.Toast.makeText(this, "Added to Favorites", android.widget.Toast.LENGTH_SHORT).show()
        } else {
            com.telsara.app.util.FavoriteManager.removeFavorite(this, channelId)
            isFavorite = false
            btnFavorite?.setImageResource(com.telsara.app.R.drawable.ic_favorite_border_white_24dp)
            btnFavorite?.setColorFilter(ContextCompat.getColor(this, android.R.color.white))
            android.widget.Toast.makeText(this, "Removed from Favorites", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only finishes; onStop then releases the session and the player.
     */
    private fun onBackClick(activityold: LocalPlayerActivityold, it: View) {
        finish()
    }

    /**
     * Every control is looked up inside playerView's controller layout, and any that the layout
     * lacks stays null, so its listener is skipped. The PiP button is kept only as a local.
     */
    private fun setupPlayerControls() {
        btnPrev = playerView.findViewById(R.id.btn_prev_channel)
        btnNext = playerView.findViewById(R.id.btn_next_channel)
        btnList = playerView.findViewById(R.id.btn_channel_list)
        btnQuality = playerView.findViewById(R.id.btn_quality)
        btnAspectRatio = playerView.findViewById(R.id.btn_aspect_ratio)
        btnFavorite = playerView.findViewById(R.id.btn_favorite)
        btnBack = playerView.findViewById(R.id.btn_back)
        tvPlayerTitle = playerView.findViewById(R.id.tv_player_title)
        tvPlayerLogo = playerView.findViewById(R.id.img_player_logo)

        btnPrev?.setOnClickListener { onPrevChannelClick(this, it) }
        btnNext?.setOnClickListener { onNextChannelClick(this, it) }
        btnList?.setOnClickListener { onDrawerMenuClick(this, it) }
        btnQuality?.setOnClickListener { onQualityClick(this, it) }

        val imgBtnPip = playerView.findViewById<ImageButton>(R.id.btn_pip)
        imgBtnPip?.setOnClickListener { onPipClick(this, it) }

        btnAspectRatio?.setOnClickListener { onAspectRatioClick(this, it) }
        btnFavorite?.setOnClickListener { onFavoriteClick(this, it) }
        btnBack?.setOnClickListener { onBackClick(this, it) }
    }

    /**
     * Leaving PiP brings back the full-screen layout, so the system bars are hidden again.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        if (!isInPictureInPictureMode) {
            hideSystemUI()
        }
    }

    /**
     * Enters PiP automatically when the user leaves, but only while playback is running and the
     * activity is not already in PiP.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Auto-enter PiP when the user leaves the activity during playback
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (player != null && player!!.isPlaying && !isInPictureInPictureMode) {
                val params = android.app.PictureInPictureParams.Builder().build()
                enterPictureInPictureMode(params)
            }
        }
    }

    /**
     * The new intent replaces the channel data. If it names the channel already playing,
     * switchChannel skips the reload.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            val previousChannelId = playingChannelId
            // parseIntent reads getIntent(), so the new intent must be set first.
            setIntent(it)
            parseIntent()
            // An intent without a channel list starts nothing here, but its stream URL is used the
            // next time onStart rebuilds the player.
            if (channelUrls.isNotEmpty()) {
                // Example: playing id 42 with an incoming id of 42 keeps 42, so a channel that is
                // playing is not reloaded. An incoming id of 7 resets this to -1, so the switch
                // always loads.
                if (playingChannelId != previousChannelId) playingChannelId = -1
                switchChannel(currentChannelIndex)
            }
        }
    }

    /**
     * Builds the player only when it is absent, which skips the first start after onCreate and
     * rebuilds it after onStop from the latest streamUrl.
     */
    override fun onStart() {
        super.onStart()
        if (player == null) initializePlayer()
    }

    override fun onStop() {
        super.onStop()
        // Release session before player
        sessionManager?.release()
        sessionManager = null
        // After this, player is null until onStart rebuilds it, so every player?. call and the
        // PiP checks do nothing.
        player?.release()
        player = null

    }

    /**
     * Regaining focus, for example after a dialog or the notification shade, hides the bars again
     * unless the activity is in PiP.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !isInPictureInPictureMode) hideSystemUI()
    }
}
