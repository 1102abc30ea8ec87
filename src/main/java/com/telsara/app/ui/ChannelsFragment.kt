/*
 * Lists the channels of one category, or the saved favorites, in a grid, then starts
 * LocalPlayerActivity at the tapped channel. Which data source fills the grid depends on
 * categoryId: the favorites store, an async LiveRepository fetch, or an error toast. On a tap,
 * startPlayer turns whichever list is loaded into a set of parallel lists. Each list holds one
 * entry per channel, in the same order. These lists go into PlaylistManager and are saved before
 * the player starts, and the intent carries only the start index and the category id.
 */
package com.telsara.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telsara.app.api.LiveRepository
import app.channels.FavoriteStore
import app.playlist.PlaylistManager
import app.channels.MediaSourceBuilder
import com.telsara.app.R
import com.telsara.app.model.Channel
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.model.live.NetflyPlayUrl
import com.telsara.app.ui.widget.SkeletonLayout

class ChannelsFragment : Fragment() {

    /**
     * The value -1 means no usable category, and -999 selects favorites mode in onCreateView.
     */
    private var categoryId: Int = -1
    private var categoryName: String = "Channels"
    lateinit var recyclerView: RecyclerView
    internal lateinit var skeletonLayout: SkeletonLayout
    internal val loader = LiveRepository()

    /**
     * The player data comes from whichever of these two lists was last filled. startPlayer uses
     * netflyChannels whenever it is non-empty and falls back to channels otherwise.
     */
    var netflyChannels: List<NetflyChannel> = emptyList()
    var channels: List<Channel> = emptyList()

    companion object {
        fun newInstance(categoryId: Int, categoryName: String): ChannelsFragment {
            val fragment = ChannelsFragment()
            val args = Bundle()
            args.putInt("CATEGORY_ID", categoryId)
            args.putString("CATEGORY_NAME", categoryName)
            fragment.arguments = args
            return fragment
        }

        fun cleanUrl(url: String): String = url.replace("`", "").replace("\"", "").trim()

        // A non-blank primary URL wins after cleaning. Otherwise the entries are ordered by
        // sequence, with a null sequence sorted last, and the first non-blank playUrl is cleaned
        // and returned. For example, with a blank primary and entries (seq 2, "b") and (seq 1,
        // "a"), the result is "a". The result is null when nothing qualifies.
        fun pickPlayUrl(primary: String?, urlList: List<NetflyPlayUrl>?): String? {
            val primaryClean = primary?.let { cleanUrl(it) }
            if (!primaryClean.isNullOrBlank()) return primaryClean
            return urlList
                ?.sortedBy { it.sequence ?: Int.MAX_VALUE }
                ?.firstOrNull { !it.playUrl.isNullOrBlank() }
                ?.playUrl
                ?.let(::cleanUrl)
        }

        fun newInstance(categoryId: Int): ChannelsFragment {
            return newInstance(categoryId, "Channels")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt returns 0 when the key is missing, so -1 only results when no arguments
        // bundle is present at all.
        categoryId = arguments?.getInt("CATEGORY_ID") ?: -1
        categoryName = arguments?.getString("CATEGORY_NAME") ?: "Channels"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_channels, container, false)
        
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.let {
            it.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            it.setNavigationOnClickListener { parentFragmentManager.popBackStack() }
            it.title = categoryName
        }

        recyclerView = view.findViewById(R.id.recycler_view_channels)
        skeletonLayout = view.findViewById(R.id.skeleton_layout)
        
        val context = requireContext()
        // If reading the UI mode throws, the phone layout is used. A TV gets 5 columns and
        // anything else gets 3.
        val isAndroidTV = try {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager
            uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) {
            false
        }
        val spanCount = if (isAndroidTV) 5 else 3
        recyclerView.layoutManager = GridLayoutManager(context, spanCount)
        
        // Favorites are read synchronously from local storage, so the skeleton is hidden at once
        // and no network load starts.
        if (categoryId == -999) {
            skeletonLayout.hide()
            val faves = FavoriteStore.getFavorites(requireContext())
            if (faves.isNotEmpty()) {
                // Favorites have no stream URL here. startPlayer's fallback branch therefore
                // records an empty string as their stream.
                channels = faves.map { fav ->
                    Channel(
                        fav.id,
                        fav.name,
                        fav.logo,
                        "Favorites",
                        null
                    )
                }
                // The list is cleared so that startPlayer takes the channels branch and not stale
                // results from an earlier load.
                netflyChannels = emptyList()
                recyclerView.adapter = ChannelAdapter(channels, { channel -> startPlayer(channels.indexOf(channel)) })
            } else {
                Toast.makeText(requireContext(), "No favorites added yet", Toast.LENGTH_SHORT).show()
                recyclerView.adapter = ChannelAdapter(emptyList(), { })
            }
            return view
        }

        if (categoryId != -1) {
            skeletonLayout.showGridSkeleton()
            // The callback can arrive after the fragment has been detached. Returning early avoids
            // requireContext() and view access on a fragment with no host.
            loader.getChannelsByCategory(categoryId) { loadedChannels: List<NetflyChannel>?, _ ->
                if (!isAdded) return@getChannelsByCategory
                skeletonLayout.hide()
                if (!loadedChannels.isNullOrEmpty()) {
                    netflyChannels = loadedChannels
                    // ChannelAdapter shows Channel rows; a click plays the Netfly channel of that id.
                    recyclerView.adapter = ChannelAdapter(netflyChannels.map { Channel(it.id, it.name, it.logo, it.categoryProperty, null) }, { channel ->
                        startPlayer(netflyChannels.indexOfFirst { it.id == channel.id })
                    })
                } else {
                    Toast.makeText(requireContext(), "No channels found for this provider", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            Toast.makeText(requireContext(), getString(R.string.msg_invalid_category), Toast.LENGTH_SHORT).show()
        }

        return view
    }

    /**
     * The index must point into the list that is iterated below. All twelve lists get exactly one
     * entry per channel, so position i in every list describes the same channel.
     */
    internal fun startPlayer(index: Int) {
        val context = context ?: return
        val channelNamesList = arrayListOf<String>()
        val logosList = arrayListOf<String>()
        val cats = arrayListOf<Int>()
        val allUrls = arrayListOf<String>()
        val allMultiUrls = arrayListOf<List<String>>()
        val allMultiServerNames = arrayListOf<List<String>>()
        val allMultiHeaders = arrayListOf<List<Map<String, String>>>()
        val allMultiUseP2P = arrayListOf<List<Boolean>>()
        val favUrls = arrayListOf<String?>()
        val drms = arrayListOf<String?>()
        val kids = arrayListOf<String?>()
        val keys = arrayListOf<String?>()

        if (netflyChannels.isNotEmpty()) {
            for (channel in netflyChannels) {
                val turbo = channel.turboUrl
                val playUrls = channel.playUrlList
                
                // For each channel, the turbo URL comes first, then the play URLs in sequence
                // order, with duplicates dropped after cleaning. For example, turbo "a" with play
                // URLs (seq 1, "a") and (seq 2, "b") gives ["a", "b"].
                val uniqueUrlsInOrder = mutableListOf<String>()
                val seen = mutableSetOf<String>()
                
                // Turbo URL first, then the sorted play URLs, each only once
                val backupClean = turbo?.let { cleanUrl(it) }
                if (!backupClean.isNullOrBlank() && seen.add(backupClean)) {
                    uniqueUrlsInOrder.add(backupClean)
                }
                
                val safePlayUrls = playUrls ?: emptyList()
                safePlayUrls.sortedBy { it.sequence ?: Int.MAX_VALUE }.forEach { urlObj ->
                    val cleaned = urlObj.playUrl?.let { cleanUrl(it) }
                    if (!cleaned.isNullOrBlank() && seen.add(cleaned)) {
                        uniqueUrlsInOrder.add(cleaned)
                    }
                }

                val channelMultiUrls = uniqueUrlsInOrder

                val channelMultiServers = ArrayList<String>()
                val primaryStreamUrl = channel.turboUrl?.let { cleanUrl(it) }
                
                // Entries whose URL or quality is blank are skipped. If the same URL appears
                // twice, toMap keeps the later entry.
                val qualityByUrl = playUrls
                    ?.mapNotNull { item ->
                        val url = item.playUrl?.let(::cleanUrl)
                        val quality = item.quality?.trim()
                        if (url.isNullOrBlank() || quality.isNullOrBlank()) null else url to quality
                    }
                    ?.toMap()
                    ?: emptyMap()

                channelMultiUrls.forEachIndexed { index, streamUrl ->
                    val cleanedStreamUrl = cleanUrl(streamUrl)
                    val label = when {
                        !primaryStreamUrl.isNullOrBlank() && cleanedStreamUrl == primaryStreamUrl -> "Multi"
                        cleanedStreamUrl.startsWith("turbo://") -> "Multi"
                        qualityByUrl.containsKey(cleanedStreamUrl) -> qualityByUrl[cleanedStreamUrl]!!
                        else -> getString(R.string.server_number, index + 1)
                    }
                    channelMultiServers.add(label)
                }

                val headersByUrl = playUrls
                    ?.mapNotNull { urlObj ->
                        val urlClean = urlObj.playUrl?.let(::cleanUrl)
                        // Only URLs that have a headers map are kept, matched later by the cleaned
                        // URL.
                        if (urlClean.isNullOrBlank() || urlObj.headers == null) null else urlClean to urlObj.headers
                    }
                    ?.toMap()
                    ?: emptyMap()

                val channelMultiHeaders = channelMultiUrls.map { urlString ->
                    val cleanUrl = urlString.let(::cleanUrl)
                    val extraHeaders = headersByUrl[cleanUrl]
                    (extraHeaders?.toMutableMap() ?: LinkedHashMap<String, String>()).apply {
                        if (MediaSourceBuilder.isProviderUrl(urlString) && !containsKey("User-Agent")) {
                            put("User-Agent", "oztv")
                        }
                    }
                }

                val p2pByUrl = playUrls
                    ?.mapNotNull { urlObj ->
                        val urlClean = urlObj.playUrl?.let(::cleanUrl)
                        if (urlClean.isNullOrBlank()) null else urlClean to (urlObj.useP2P ?: false)
                    }
                    ?.toMap()
                    ?: emptyMap()

                // A URL with no matching play entry, such as the turbo URL, defaults to no P2P.
                val channelMultiUseP2P = channelMultiUrls.map { urlString ->
                    p2pByUrl[cleanUrl(urlString)] ?: false
                }

                // A channel with no usable URLs still gets an entry, an empty string, to keep the
                // lists aligned.
                val defaultStreamUrl = channelMultiUrls.firstOrNull() ?: ""

                channelNamesList.add(channel.name)
                logosList.add(channel.logo?.let { cleanUrl(it) } ?: "")
                cats.add(channel.id)
                allUrls.add(defaultStreamUrl)
                
                allMultiUrls.add(channelMultiUrls)
                allMultiServerNames.add(channelMultiServers)
                allMultiHeaders.add(channelMultiHeaders)
                allMultiUseP2P.add(channelMultiUseP2P)
                // The raw, uncleaned turbo URL is stored. The DRM id, kid and key come from the
                // first play URL in its original unsorted order, not from the stream chosen above.
                favUrls.add(channel.turboUrl)
                drms.add(playUrls?.firstOrNull()?.drmKeyId)
                kids.add(playUrls?.firstOrNull()?.resolveKid())
                keys.add(playUrls?.firstOrNull()?.resolveKey())
            }
        } else {
            // Without provider data, each channel gets one cleaned stream URL labelled as server
            // 1, with empty headers, P2P off and no DRM values.
            for (channel in channels) {
                val streamUrl = channel.streamUrl?.let(::cleanUrl) ?: ""
                channelNamesList.add(channel.name)
                logosList.add(channel.logo?.let(::cleanUrl) ?: "")
                cats.add(channel.id)
                allUrls.add(streamUrl)
                
                allMultiUrls.add(listOf(streamUrl))
                allMultiServerNames.add(listOf(getString(R.string.server_number, 1)))
                allMultiHeaders.add(listOf(emptyMap<String, String>()))
                allMultiUseP2P.add(listOf(false))
                favUrls.add(null)
                drms.add(null)
                kids.add(null)
                keys.add(null)
            }
        }

        // The parallel lists are stored in PlaylistManager fields as they stand and saved before
        // the intent is sent, so the saved state matches the index passed along.
        PlaylistManager.movies = channelNamesList
        PlaylistManager.series = logosList
        PlaylistManager.liveCategories = cats
        PlaylistManager.channels = allUrls
        PlaylistManager.vodCategories = allMultiUrls
        PlaylistManager.seriesCategories = allMultiServerNames
        PlaylistManager.recentItems = allMultiHeaders
        PlaylistManager.rowCache = allMultiUseP2P
        PlaylistManager.favorites = favUrls
        PlaylistManager.hiddenItems = drms
        PlaylistManager.epgEntries = kids
        PlaylistManager.tags = keys

        PlaylistManager.savePlaylist(context)
        
        val intent = Intent(context, LocalPlayerActivity::class.java)
        intent.putExtra("iptv_initial_index", index)
        intent.putExtra("category_id", categoryId)
        // NEW_TASK lets the activity start even if the context used is not an activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
}
