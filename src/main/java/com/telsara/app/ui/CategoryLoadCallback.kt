/*
 * Receives the result of loading one channel category for a search hit. When channels arrive, it
 * flattens each one into parallel per-channel lists, puts them into PlaylistManager's shared
 * lists, saves the playlist and starts LocalPlayerActivity at the target channel's index. When no
 * channels arrive, it plays the hit from the search fragment's own cached results instead. The
 * lists are assigned before savePlaylist is called and before the activity is started.
 */
package com.telsara.app.ui

import android.content.Intent
import android.util.Log
import androidx.lifecycle.lifecycleScope
import app.playlist.PlaylistManager
import com.telsara.app.model.live.NetflyChannel
import kotlinx.coroutines.launch

/**
 * On success fills PlaylistManager and opens LocalPlayerActivity at the target channel; on failure
 * falls back to the channel already in the search results.
 */
class CategoryLoadCallback(
    private val fragment: SearchFragment,
    private val targetCategoryId: Int,
    private val targetChannelId: Int
) : (List<NetflyChannel>?, String?) -> Unit {
    override fun invoke(loadedItems: List<NetflyChannel>?, error: String?) {
        // The load can finish after the fragment has been detached; in that case nothing is
        // touched, not even the spinner.
        if (!fragment.isAdded) return

        // Runs ViewActionRunnable with the loading spinner and action 0 on the UI thread, ahead of
        // both branches, so it happens on success and failure alike. findViewById is skipped and
        // null is passed when the fragment has no view.
        fragment.activity?.runOnUiThread(ViewActionRunnable(fragment.view?.findViewById(com.telsara.app.R.id.loading_spinner), 0))

        if (!loadedItems.isNullOrEmpty()) {
            // A target id that is missing from the category gives -1, which falls back to 0, so
            // the player opens on the first channel.
            var initialIndex = loadedItems.indexOfFirst { it.id == targetChannelId }
            if (initialIndex < 0) initialIndex = 0

            Log.d("SearchFragment", "Loaded ${loadedItems.size} channels from category $targetCategoryId, target index: $initialIndex")

            // Each loop pass appends exactly one entry to every list below. So index i in all of
            // them describes loadedItems[i], and initialIndex points at the same channel in every
            // list.
            val names = ArrayList<String?>()
            val logos = ArrayList<String>()
            val ids = ArrayList<Int>()
            val streamUrls = ArrayList<String>()
            val categories = ArrayList<ArrayList<String>>()
            val addedTimes = ArrayList<ArrayList<String>>()
            val epgData = ArrayList<ArrayList<Map<String, String>>>()
            val favorites = ArrayList<ArrayList<Boolean>>()
            val tags = ArrayList<String?>()
            val recent = ArrayList<String?>()
            val hidden = ArrayList<String?>()
            val userAgents = ArrayList<Any?>()
            val kenoraHeaders = ArrayList<Any?>()
            val xuiPlayUrls = ArrayList<Any?>()

            for (ch in loadedItems) {
                val urls = ArrayList<String>()
                val qualities = ArrayList<String>()
                val headers = ArrayList<Map<String, String>>()
                val useP2P = ArrayList<Boolean>()
                
                // Servers with a null or empty playUrl are skipped, but i still counts them. With
                // servers [no URL, URL without quality], the kept server is labelled "Server 2".
                ch.playUrlList?.forEachIndexed { i, server ->
                    val url = server.playUrl
                    if (!url.isNullOrEmpty()) {
                        urls.add(url)
                        qualities.add(server.quality ?: "Server ${i+1}")
                        headers.add(server.headers ?: emptyMap())
                        useP2P.add(server.useP2P)
                    }
                }
                // A channel with no usable server still gets one placeholder entry: an empty URL,
                // "HD", no headers and no P2P. This keeps every per-channel list non-empty and
                // streamUrls aligned with ids.
                if (urls.isEmpty()) {
                    urls.add("")
                    qualities.add("HD")
                    headers.add(emptyMap())
                    useP2P.add(false)
                }
                
                val u = urls.firstOrNull() ?: ""
                val l = ch.logo ?: ""
                
                names.add(ch.name)
                logos.add(l)
                ids.add(ch.id)
                streamUrls.add(u)
                categories.add(urls)
                addedTimes.add(qualities)
                epgData.add(headers)
                favorites.add(useP2P)
                tags.add(null)
                
                // DRM values come from the first listed server with a URL, the one stored first.
                val firstPlayUrl = ch.playUrlList?.firstOrNull { !it.playUrl.isNullOrEmpty() }
                recent.add(firstPlayUrl?.drmKeyId)
                hidden.add(firstPlayUrl?.resolveKid())
                userAgents.add(firstPlayUrl?.resolveKey())
                kenoraHeaders.add(null)
                xuiPlayUrls.add(null)
            }

            // LocalPlayerActivity reads these PlaylistManager lists: channels gets first URLs,
            // movies names, series logos, liveCategories ids, vodCategories URL lists,
            // seriesCategories quality labels, recentItems headers, rowCache P2P flags, and the
            // DRM lists the first server's key id, kid, key, type and licence URL.
            PlaylistManager.channels = streamUrls
            PlaylistManager.movies = names
            PlaylistManager.series = logos
            PlaylistManager.liveCategories = ids
            PlaylistManager.vodCategories = categories
            PlaylistManager.seriesCategories = addedTimes
            PlaylistManager.recentItems = epgData
            PlaylistManager.rowCache = favorites
            PlaylistManager.favorites = tags
            PlaylistManager.hiddenItems = recent
            PlaylistManager.epgEntries = hidden
            PlaylistManager.tags = userAgents
            PlaylistManager.pinnedItems = kenoraHeaders
            PlaylistManager.historyItems = xuiPlayUrls

            val context = fragment.context
            if (context != null) {
                PlaylistManager.savePlaylist(context)
                val intent = Intent(context, com.telsara.app.ui.LocalPlayerActivity::class.java)
                intent.putExtra("iptv_initial_index", initialIndex)
                intent.putExtra("category_id", targetCategoryId)
                fragment.startActivity(intent)
            }
        } else {
            // A null or empty result lands here as well as a failed one, and error is logged as
            // given.
            Log.w("SearchFragment", "Failed to load category $targetCategoryId: $error")
            val targetChannel = fragment.cacheMap[targetChannelId.toString()]
            val targetIndex = fragment.cachedItems.indexOfFirst { it.id == targetChannelId }
            // The fallback runs only when the channel is in both cacheMap and the fragment's
            // cachedItems.
            if (targetChannel != null && targetIndex >= 0) {
                // Launched in the fragment's lifecycleScope, so building the playback stops when
                // that lifecycle is destroyed.
                fragment.lifecycleScope.launch {
                    fragment.buildSearchPlayback(targetIndex)
                }
            }
        }
    }
}
