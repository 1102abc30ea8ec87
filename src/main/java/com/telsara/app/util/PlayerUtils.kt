/*
 * Builds view intents that hand a video player a stream URL, a title, one-entry server lists and a
 * JSON string of HTTP headers. The list launchers check the start index and keep only channels
 * with a usable URL. They copy those channels' URLs, names, logos and ids into the imported
 * PlaylistManager's parallel lists and pass the start channel's position in the kept list as
 * "iptv_initial_index". They then call the private launchExternalPlayer, which cleans the URL,
 * fills in default headers and starts LocalPlayerActivity. The intent carries only the start
 * channel, so the rest of the list is reachable only through PlaylistManager.
 */
package com.telsara.app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import app.playlist.PlaylistManager
import com.telsara.app.R
import com.telsara.app.model.Channel
import com.telsara.app.model.StreamInfo
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.ui.LocalPlayerActivity
import javax.net.ssl.HostnameVerifier
import org.json.JSONObject

object PlayerUtils {
    /**
     * Normalizes a stream URL: trims it, unescapes slashes, encodes spaces and
     * repairs a scheme that lost one of its slashes.
     */
    private fun cleanUrl(url: String): String {
        var cleanUrl = url.trim()
            .replace("\\\\/", "/")
            .replace("\\/", "/")
            .replace(" ", "%20")

        if (cleanUrl.startsWith("http:/") && !cleanUrl.startsWith("http://")) {
            cleanUrl = cleanUrl.replaceFirst("http:/", "http://")
        }
        if (cleanUrl.startsWith("https:/") && !cleanUrl.startsWith("https://")) {
            cleanUrl = cleanUrl.replaceFirst("https:/", "https://")
        }
        return cleanUrl
    }

    /**
     * Starts a player chosen by package name, using the raw, uncleaned URL and no default headers;
     * if no activity handles the intent, the install dialog is shown instead.
     */
    private fun launchFallbackPlayer(
        context: Context,
        streamInfo: StreamInfo,
        title: String?
    ) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(streamInfo.url.toUri(), "video/*")
                setPackage("tv.oz.oz")
                putExtra("title", title)
                putStringArrayListExtra("server_urls", arrayListOf(streamInfo.url))
                putStringArrayListExtra(
                    "server_names",
                    arrayListOf(context.getString(R.string.server_name_1))
                )
                // User-Agent goes in first, and the has-check below stops a same-named entry in
                // streamInfo.headers from replacing it. This is the reverse of
                // launchExternalPlayer, where the headers map wins.
                val headersJson = JSONObject()
                streamInfo.userAgent?.let { headersJson.put("User-Agent", it) }
                streamInfo.headers?.forEach { (key, value) ->
                    if (!headersJson.has(key)) {
                        headersJson.put(key, value)
                    }
                }
                putStringArrayListExtra("server_headers", arrayListOf(headersJson.toString()))
                // NEW_TASK lets the activity start from a non-Activity context such as the
                // application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showInstallDialog(context)
        }
    }
    
    /**
     * Launches IPTV playlist with zapping support
     */
    fun launchIptvPlaylist(
        context: Context,
        channels: List<Channel>,
        startIndex: Int,
        categoryId: Int? = null
    ) {
        // The index is checked before channels[startIndex] is read; an empty list or an index out
        // of range ends with a toast, and nothing is launched.
        if (channels.isEmpty() || startIndex !in channels.indices) {
            Toast.makeText(context, "No channel selected", Toast.LENGTH_SHORT).show()
            return
        }
        
        val channel = channels[startIndex]
        if (channel.streamUrl.isNullOrEmpty()) {
            Toast.makeText(context, "No valid stream URL found", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Channels with a null or empty streamUrl are dropped, so the lists below stay
        // index-aligned and the `!!` never sees null.
        val validChannels = channels.filter { !it.streamUrl.isNullOrEmpty() }
        
        // Populate Playlist Manager
        PlaylistManager.channels = validChannels.map { it.streamUrl!! }
        PlaylistManager.movies = validChannels.map { it.name }
        PlaylistManager.series = validChannels.map { it.logo ?: "" }
        PlaylistManager.liveCategories = validChannels.map { it.id }
        PlaylistManager.vodCategories = emptyList()
        
        // This maps startIndex to its position in the filtered list. Example: 5 channels, 2 without a URL,
        // startIndex 4 gives 3 valid channels and initialIndex 2.
        val initialIndex = channels.take(startIndex).count { !it.streamUrl.isNullOrEmpty() }
        
        // Prepare extra bundle
        val extras = Bundle().apply {
            putInt("iptv_initial_index", initialIndex)
            // category_id is added only when given, so the receiver finds no key rather than a
            // default value.
            categoryId?.let { putInt("category_id", it) }
        }
        
        // Only the start channel goes into the intent; its user agent and headers are null, so the
        // launcher falls back to its default headers.
        val streamInfo = StreamInfo(channel.streamUrl!!, null, null)
        launchExternalPlayer(
            context = context,
            streamInfo = streamInfo,
            title = channel.name,
            extraBundle = extras
        )
    }
    
    /**
     * Launches NetFly channels player
     */
    fun launchNetflyPlayer(
        context: Context,
        channels: List<NetflyChannel>,
        startIndex: Int
    ) {
        if (channels.isEmpty() || startIndex !in channels.indices) {
            Toast.makeText(context, "No channel selected", Toast.LENGTH_SHORT).show()
            return
        }

        // Picks the stream URL: turbo URL first, then a type 1 play URL, then a type 0 one
        fun getBestUrl(ch: NetflyChannel): String? {
            // An empty turbo URL is skipped. In playUrlList the first type 1 entry is used if its
            // playUrl is non-null; otherwise the first type 0 entry is tried.
            ch.turboUrl?.takeIf { it.isNotEmpty() }?.let { return it }

            ch.playUrlList?.let { urls ->
                urls.find { it.type == 1 }?.playUrl?.let { return it }
                urls.find { it.type == 0 }?.playUrl?.let { return it }
            }
            return null
        }

        val validChannels = channels
        val startCh = channels[startIndex]
        // Only the start channel's URL is checked here; other channels without a URL are just left
        // out of the lists below.
        val url = getBestUrl(startCh)
        
        if (url.isNullOrEmpty()) {
             Toast.makeText(context, "No valid stream URL found", Toast.LENGTH_SHORT).show()
             return
        }
        
        // Prepare playlists for zapping
        val netflyUrls = mutableListOf<String>()
        val netflyNames = mutableListOf<String>()
        val netflyLogos = mutableListOf<String>()
        val netflyIds = mutableListOf<Int>()
        
        // validChannels is the unfiltered list, so filtering happens here, using the same
        // getBestUrl test as initialIndex so that the index and the lists agree. Example: A with a
        // turbo URL, B with none and start C with a type 0 URL give two entries and initialIndex
        // 1.
        for (ch in validChannels) {
            val channelUrl = getBestUrl(ch)
            if (!channelUrl.isNullOrEmpty()) {
                netflyUrls.add(channelUrl)
                netflyNames.add(ch.name)
                netflyLogos.add(ch.logo ?: "")
                netflyIds.add(ch.id)
            }
        }
        
        // Store in playlist manager for player zapping
        PlaylistManager.channels = netflyUrls
        PlaylistManager.movies = netflyNames
        PlaylistManager.series = netflyLogos
        PlaylistManager.liveCategories = netflyIds
        PlaylistManager.vodCategories = emptyList()
        
        // The start channel's position among the channels that were kept.
        val initialIndex = channels.take(startIndex).count { !getBestUrl(it).isNullOrEmpty() }
        
        val extras = Bundle().apply {
            putInt("iptv_initial_index", initialIndex)
        }
        
        launchExternalPlayer(context, StreamInfo(url, null, null), startCh.name, extras)
    }
    
    fun launchPlayer(
        context: Context,
        streamUrl: String,
        title: String,
        userAgent: String? = null
    ) {
        // Wraps a single URL with an optional user agent and no extra headers; nothing is written
        // to PlaylistManager.
        val streamInfo = StreamInfo(streamUrl, userAgent, null)
        
        launchExternalPlayer(context, streamInfo, title)
    }
    
    fun launchExternalPlayer(
        context: Context,
        streamInfo: StreamInfo,
        title: String? = null
    ) {
        // Public entry point without extras; it passes a null bundle to the four-argument
        // launcher.
        launchExternalPlayer(context, streamInfo, title, null)
    }

    /**
     * Launches the local player with the given stream, title and optional extras.
     * Cleans the URL and adds standard HTTP headers if missing.
     */
    private fun launchExternalPlayer(
        context: Context,
        streamInfo: StreamInfo,
        title: String?,
        extraBundle: Bundle?
    ) {
        // The cleaned URL is used for both the intent data and server_urls, so the two always
        // match.
        val cleanedUrl = cleanUrl(streamInfo.url)
        
        val intent = Intent(context, LocalPlayerActivity::class.java).apply {
            setDataAndType(cleanedUrl.toUri(), "video/*")

            // The local player reads the title extra
            val finalTitle = title ?: context.getString(R.string.title_live_stream)
            putExtra("title", finalTitle)

            // Pass URL in list for Local Player
             putStringArrayListExtra("server_urls", arrayListOf(cleanedUrl))
             putStringArrayListExtra("server_names", arrayListOf(context.getString(R.string.server_name_1)))

            val headersJson = JSONObject()
            streamInfo.userAgent?.let { headersJson.put("User-Agent", it) }
            // streamInfo.headers is applied after the user agent, so a User-Agent key in that map
            // replaces streamInfo.userAgent.
            streamInfo.headers?.forEach { (key, value) -> headersJson.put(key, value) }

            // Ensure UA is present
            if (!headersJson.has("User-Agent") && !streamInfo.userAgent.isNullOrEmpty()) {
                headersJson.put("User-Agent", streamInfo.userAgent)
            }

            // Add important headers if missing
            if (!headersJson.has("Referer")) {
                headersJson.put("Referer", "https://x.com/")
            }
            if (!headersJson.has("Connection")) {
                headersJson.put("Connection", "keep-alive")
            }

            putStringArrayListExtra("server_headers", arrayListOf(headersJson.toString()))

            // The user agent is also sent as its own extra. It is read from the merged JSON, so it
            // reflects any override from the headers map.
            if (headersJson.has("User-Agent")) {
                putExtra("User-Agent", headersJson.getString("User-Agent"))
            }

            // Pass any extra bundle (like iptv_initial_index for Local Player zapping)
            extraBundle?.let { putExtras(it) }

            Log.d("PlayerUtils", "Launching Local Player with URL: $cleanedUrl")
        }
        try {
            // Any failure to start, not only a missing activity, is shown in a short toast instead
            // of propagating.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "Error launching player: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks the user to install the player; the market URI is tried first, and if no app handles
     * it, the same package page is opened as a web URL.
     */
    fun showInstallDialog(context: Context) {
        val packageName = "tv.oz.ozplayer"
        AlertDialog.Builder(context, R.style.AlertDialogTheme)
            .setTitle("Player Required")
            .setMessage("Oz Player is required to watch this stream. Do you want to install it?")
            .setPositiveButton("Install via Play Store") { _, _ ->
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=$packageName".toUri()))
                } catch (e: ActivityNotFoundException) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=$packageName".toUri()))
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }

    private val unsafeHostnameVerifier = HostnameVerifier { _, _ -> true }
}
