/*
 * Handles the result of loading one category's channels after a search result is clicked. On
 * success it flattens every channel into parallel lists, one entry per channel in load order,
 * writes them into PlaylistManager, saves the playlist and opens LocalPlayerActivity at the
 * clicked channel's index. On a null or empty list it instead scrolls the fragment's existing list
 * to that channel, if the fragment knows it. PlaylistManager's lists are read together by index,
 * so every list written must have the same length as channels.
 */
package com.telsara.app.ui

import android.content.Intent
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.telsara.app.model.Channel
import com.telsara.app.model.live.NetflyChannel
import kotlinx.coroutines.launch
import app.playlist.PlaylistManager

class SearchChannelCallback(private val fragment: SearchFragment, private val category: Int, private val channelId: Int) :
    (Any?, Any?) -> Any {
    
    /**
     * Arguments arrive untyped and are cast: channels must be a List of NetflyChannel or null and
     * error a String or null, otherwise a ClassCastException is thrown; every path returns Unit.
     */
    override fun invoke(channels: Any?, error: Any?): Any {
        @Suppress("UNCHECKED_CAST")
        val channels = channels as List<NetflyChannel>?
        val error = error as String?

        if (!fragment.isAdded) return Unit
        
        // runOnUiThread lets this callback be called from any thread; nothing is hidden if the
        // fragment has no activity.
        fragment.activity?.runOnUiThread {
            fragment.hideLoading()
        }
        
        // Find the channel position in the loaded category
        val categoryId = category
        val targetChannelId = channelId
        
        if (channels != null && channels.isNotEmpty()) {
            // foundIndex starts at 0, so if the target id is absent the player opens at the first
            // channel; with duplicate ids the first match wins.
            var foundIndex = 0
            for ((i, ch) in channels.withIndex()) {
                if (ch.id == targetChannelId) {
                    foundIndex = i
                    break
                }
            }
            
            Log.d("SearchFragment", "Loaded " + channels.size + " channels from category " + categoryId + ", target index: " + foundIndex)
            
            val names = ArrayList<String?>()
            val movieUrls = ArrayList<String?>()
            val series = ArrayList<Int?>()
            val firstUrls = ArrayList<String?>()
            val vodCategories = ArrayList<List<String?>?>()
            val seriesCategories = ArrayList<List<String?>?>()
            val groups = ArrayList<List<Map<String?, String?>?>?>()
            val movies = ArrayList<List<Boolean?>?>()
            val favorites = ArrayList<Boolean?>()
            val hiddenItems = ArrayList<String?>()
            val epgEntries = ArrayList<Any?>()
            val tags = ArrayList<Any?>()
            val pinnedItems = ArrayList<Any?>()
            val historyItems = ArrayList<Any?>()

            // Each channel adds exactly one entry to every list, so index i in each of them refers
            // to channels[i].
            for (ch in channels) {
                val urls = ArrayList<String?>()
                val quals = ArrayList<String?>()
                val headers = ArrayList<Map<String?, String?>?>()
                val useP2p = ArrayList<Boolean?>()
                // Sources with a null or empty playUrl are skipped, but j counts every entry: for
                // [empty, url without quality] the kept source is labelled Server 2.
                ch.playUrlList?.forEachIndexed { j, url ->
                    val playUrl = url.playUrl
                    if (playUrl != null && playUrl.length != 0) {
                        urls.add(url.playUrl)
                        quals.add(url.quality ?: "Server " + (j + 1))
                        headers.add(url.headers ?: emptyMap())
                        useP2p.add(url.useP2P)
                    }
                }
                
                // Channels without a playable URL still get one placeholder source
                if (urls.isEmpty()) {
                    urls.add("")
                    quals.add("HD")
                    headers.add(emptyMap())
                    useP2p.add(false)
                }
                
                // firstUrl is the first kept source, or the empty placeholder for a channel with
                // none.
                val firstUrl = urls.firstOrNull() ?: ""

                names.add(ch.name)
                movieUrls.add(ch.logo ?: "")
                series.add(ch.id)
                firstUrls.add(firstUrl)
                vodCategories.add(urls)
                seriesCategories.add(quals)
                groups.add(headers)
                movies.add(useP2p)
                
                // The DRM fields come from the first entry of playUrlList with a non-empty playUrl.
                // They are null when there is no such entry.
                val firstp2 = ch.playUrlList?.firstOrNull { !it.playUrl.isNullOrEmpty() }
                
                // A channel with no playable source adds null to all three DRM lists, which keeps
                // them aligned with channels.
                hiddenItems.add(firstp2?.drmKeyId)
                epgEntries.add(firstp2?.resolveKid())
                tags.add(firstp2?.resolveKey())
                pinnedItems.add(null)
                historyItems.add(null)
            }
            
            // Hand the whole category to the player as its playlist
            PlaylistManager.movies = names
            PlaylistManager.series = movieUrls
            PlaylistManager.liveCategories = series
            PlaylistManager.channels = firstUrls
            PlaylistManager.vodCategories = vodCategories
            PlaylistManager.seriesCategories = seriesCategories
            PlaylistManager.recentItems = groups
            PlaylistManager.rowCache = movies
            
            // favorites gets one null per channel so its length matches the other lists.
            val favsSize = channels.size
            val newFavorites = ArrayList<Boolean?>(favsSize)
            for (i in 0 until favsSize) {
                newFavorites.add(null)
            }
            PlaylistManager.favorites = newFavorites
            PlaylistManager.hiddenItems = hiddenItems
            PlaylistManager.epgEntries = epgEntries
            PlaylistManager.tags = tags
            PlaylistManager.pinnedItems = pinnedItems
            PlaylistManager.historyItems = historyItems
            
            // With no context, as after the fragment detaches, nothing is saved or launched even
            // though PlaylistManager already holds the new lists.
            val context = fragment.getContext()
            if (context != null) {
                PlaylistManager.savePlaylist(context)
                val intent = Intent(context, LocalPlayerActivity::class.java)
                intent.putExtra("iptv_initial_index", foundIndex)
                intent.putExtra("category_id", categoryId)
                fragment.startActivity(intent)
            }
        } else {
            Log.w("SearchFragment", "Failed to load category " + categoryId + ": " + error?.toString())
            // The fallback needs the channel both in channelsById, keyed by its id as a string,
            // and in channelList; it scrolls only when both hold it.
            val movie = fragment.channelsById.get(targetChannelId.toString()) as Channel?
            val fallbackIndex = fragment.channelList.indexOfFirst { c -> (c as Channel).id == targetChannelId }
            if (movie != null && fallbackIndex >= 0) {
                // Launched in the fragment's lifecycleScope, so the scroll is cancelled if the
                // fragment is destroyed first.
                fragment.lifecycleScope.launch {
                    fragment.scrollToChannel(fallbackIndex)
                }
            }
        }
        
        return Unit
    }
}
