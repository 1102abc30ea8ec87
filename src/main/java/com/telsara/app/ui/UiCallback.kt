/*
 * Routes two-argument results to the screen that asked for them, chosen by mode. Every mode except
 * 5 and 6 takes a result list or item as p1 and an error message as p2. Each such mode casts owner
 * to a fragment or MainActivity, updates its views or the shared PlaylistManager lists, and
 * returns Unit. Modes 5 and 6 are text searches instead: the text comes as p1, a start index as
 * p2, and owner holds what to look for. They return the match as (index, length), or null when
 * nothing matches. Any mode not listed falls through to the MainActivity category handler.
 */
package com.telsara.app.ui

import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.media3.common.util.DispatchRunnable
import app.playlist.PlaylistManager
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.model.Category
import com.telsara.app.model.Channel
import com.telsara.app.model.live.NetflyCategory
import com.telsara.app.model.live.NetflyChannel

class UiCallback(val mode: Int, val owner: Any?) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (mode) {
            0 -> {
                val fragment = owner as ChannelsFragment
                val channels = p1 as List<NetflyChannel>?
                val error = p2 as String?
                if (fragment.isAdded && channels != null) {
                    // Runs only while the fragment is attached and a list arrived; on a null list
                    // the skeleton is hidden and the error is shown instead.
                    fragment.skeletonLayout.hide()
                    // The raw list is kept alongside the mapped Channel list built below, in the
                    // same order, so position i names the same channel in both.
                    fragment.netflyChannels = channels
                    val channelItems = channels.map { ch ->
                        val streamUrl = ChannelsFragment.pickPlayUrl(ch.turboUrl, ch.playUrlList)
                        // Backticks and double quotes are stripped from the logo and the rest is
                        // trimmed, so a logo wrapped in backticks with a trailing space becomes
                        // just the file path; a null logo stays null.
                        val logo = ch.logo?.replace("`", "")?.replace("\"", "")?.trim()
                        Channel(ch.id, ch.name, logo, ch.categoryProperty, streamUrl)
                    }
                    fragment.channels = channelItems
                    // The adapter is replaced on every delivery, and tapping a row hands that
                    // channel to DownloadRow mode 1 with this fragment as owner.
                    fragment.recyclerView.adapter = ChannelAdapter(channelItems, { channel -> DownloadRow(1, fragment, channel).invoke() })
                } else if (fragment.isAdded) {
                    fragment.skeletonLayout.hide()
                    if (error != null) {
                        Toast.makeText(fragment.requireContext(), error, Toast.LENGTH_SHORT).show()
                    }
                }
                return Unit
            }
            1 -> {
                val fragment = owner as EventsFragment
                val channels = p1 as List<NetflyChannel>?
                val error = p2 as String?
                if (channels != null && channels.isNotEmpty()) {
                    // Convert channels into the PlaylistManager lists
                    val names = mutableListOf<Any>()
                    val icons = mutableListOf<Any>()
                    val streamIds = mutableListOf<Any>()
                    val epgData = mutableListOf<Any>()
                    val cmds = mutableListOf<Any>()
                    val qualities = mutableListOf<Any>()
                    val headers = mutableListOf<Any>()
                    val tags = mutableListOf<Any>()
                    val drmInfo = mutableListOf<Any?>()
                    val drmKeys = mutableListOf<Any?>()
                    val drmPro = mutableListOf<Any?>()
                    val pssh = mutableListOf<Any?>()
                    val colorfulValues = mutableListOf<Any?>()
                    val colorfulLogos = mutableListOf<Any?>()

                    // Every list gets exactly one entry per channel, so index i refers to the same
                    // channel across all PlaylistManager lists.
                    channels.forEach { ch ->
                        names.add(ch.name)
                        icons.add(ch.logo ?: "")
                        streamIds.add(ch.id)

                        // Play URL order: the first entry's playUrl, else the channel's turboUrl,
                        // else an empty string; an empty or missing playUrlList goes straight to
                        // turboUrl. For example, a first entry with a null playUrl and a turboUrl
                        // of t gives t.
                        val pu = ch.playUrlList?.firstOrNull()?.let {
                            it.playUrl ?: ch.turboUrl ?: ""
                        } ?: ch.turboUrl ?: ""
                        cmds.add(pu)

                        // epgData receives the same URL as cmds, wrapped in a one-element list.
                        val cmd = ch.playUrlList?.firstOrNull()?.let {
                            it.playUrl ?: ch.turboUrl ?: ""
                        } ?: ch.turboUrl ?: ""
                        epgData.add(listOf(cmd))
                        // Quality, headers and tags are fixed for every channel: HD, one empty
                        // header map and false, each in a one-element list.
                        qualities.add(listOf("HD"))
                        headers.add(listOf(emptyMap<String, String>()))
                        tags.add(listOf(false))

                        // These four lists may hold nulls: turboUrl itself, and drmKeyId,
                        // resolveKid() and resolveKey() of the first play entry, which are all
                        // null when there is no first entry.
                        drmInfo.add(ch.turboUrl)
                        drmKeys.add(ch.playUrlList?.firstOrNull()?.drmKeyId)
                        drmPro.add(ch.playUrlList?.firstOrNull()?.resolveKid())
                        pssh.add(ch.playUrlList?.firstOrNull()?.resolveKey())
                        colorfulValues.add(null)
                        colorfulLogos.add(null)
                    }

                    // These are the PlaylistManager lists LocalPlayerActivity reads (and
                    // EventsFragment checks), under the names it reads them by: names in movies,
                    // logos in series, ids in liveCategories, play URLs in channels, and so on.
                    PlaylistManager.movies = names
                    PlaylistManager.series = icons
                    PlaylistManager.liveCategories = streamIds
                    PlaylistManager.channels = cmds
                    PlaylistManager.vodCategories = epgData
                    PlaylistManager.seriesCategories = qualities
                    PlaylistManager.recentItems = headers
                    PlaylistManager.rowCache = tags
                    PlaylistManager.favorites = drmInfo
                    PlaylistManager.hiddenItems = drmKeys
                    PlaylistManager.epgEntries = drmPro
                    PlaylistManager.tags = pssh
                    PlaylistManager.pinnedItems = colorfulValues
                    PlaylistManager.historyItems = colorfulLogos

                    // Set only after all fourteen shared lists have been replaced.
                    fragment.channelsRequested = true
                    Log.d("EventsFragment", "Loaded ${names.size} channels from repository")
                } else {
                    // Reached for both a null and an empty list; PlaylistManager keeps its
                    // previous lists, channelsRequested is left unchanged, and a missing message
                    // is logged as null.
                    Log.e("EventsFragment", "Failed to load channels: $error")
                }
                return Unit
            }
            2 -> {
                val fragment = owner as FavoritesFragment
                val channel = p1 as NetflyChannel?
                val error = p2 as String?
                fragment.skeletonLayout.hide()
                // The skeleton is hidden before any check, so it disappears on every outcome,
                // including a missing channel.
                if (channel != null) {
                    // Same fallback order as mode 1: first playUrl, then turboUrl, then empty; an
                    // empty result shows the not-available toast instead of opening the player.
                    val playUrl = channel.playUrlList?.firstOrNull()?.playUrl ?: channel.turboUrl ?: ""
                    if (playUrl.isNotEmpty()) {
                        val intent = Intent(fragment.requireContext(), LocalPlayerActivity::class.java).apply {
                            // Each extra is a one-element list holding this channel's URL, name,
                            // logo (empty when null) and id.
                            putExtra("iptv_channel_urls", arrayListOf(playUrl))
                            putExtra("iptv_channel_names", arrayListOf(channel.name))
                            putExtra("iptv_channel_logos", arrayListOf(channel.logo ?: ""))
                            putExtra("iptv_channel_ids", arrayListOf(channel.id))
                        }
                        fragment.startActivity(intent)
                    } else {
                        android.widget.Toast.makeText(fragment.requireContext(), R.string.msg_stream_not_available, android.widget.Toast.LENGTH_SHORT).show()
                    }
                } else {
                    android.widget.Toast.makeText(fragment.requireContext(), R.string.msg_channel_not_found, android.widget.Toast.LENGTH_SHORT).show()
                }
                return Unit
            }
            // Mode 3 (LocalPlayerActivity's categories callback) stands in UiCallbackLibraryParts.kt:
            // no caller builds it, and the activity now takes its categories in fetchCategories.
            4 -> {
                val fragment = owner as SettingsFragment
                val channels = p1 as List<*>?
                val error = p2 as String?
                fragment.activity?.runOnUiThread(DispatchRunnable(secondArg = fragment, firstArg = error, thirdArg = channels, kind = 8))
                return Unit
            }
            5 -> {
                val chars = owner as CharArray
                val seq = p1 as CharSequence
                val start = p2 as Int
                // Searches case-sensitively from start for any single delimiter character, so a
                // hit always has length 1; for example, the chars comma and semicolon in a;b
                // searched from 0 give (1, 1).
                val idx = seq.indexOfAny(chars, start, false)
                return if (idx < 0) null else Pair(idx, 1)
            }
            6 -> {
                val strings = owner as List<String>
                val seq = p1 as CharSequence
                val idx = p2 as Int
                // A single candidate uses a plain indexOf from idx.
                val match: Pair<Int, String>? = if (strings.size == 1) {
                    val str = strings.single()
                    val i2 = seq.indexOf(str, idx)
                    if (i2 < 0) null else Pair(i2, str)
                } else {
                    // With several candidates, each position from idx (a negative idx is clamped
                    // to 0) through seq.length is tried. At each position the candidates are
                    // checked in list order, so the first listed match wins, not the longest. For
                    // example, [ab, abc] in xabc from 0 gives (1, 2).
                    val startIdx = if (idx < 0) 0 else idx
                    var foundIdx = -1
                    var matchedStr: String? = null
                    for (i in IntProgression.fromClosedRange(startIdx, seq.length, 1).iterator()) {
                        matchedStr = strings.firstOrNull { s ->
                            s.regionMatches(0, seq, i, s.length)
                        }
                        if (matchedStr != null) {
                            foundIdx = i
                            break
                        }
                    }
                    if (matchedStr == null) null else Pair(foundIdx, matchedStr)
                }
                // If a match was found, pair its index with the length of the matched string
                return match?.let { pair ->
                    Pair(pair.first, pair.second.length)
                }
            }
            else -> {
                val activity = owner as MainActivity
                val categories = p1 as List<NetflyCategory>?
                val error = p2 as String?

                if (categories != null) {
                    // pendingFlag records that categories arrived; the failure branch clears it
                    // and fills the menu with an empty list.
                    activity.pendingFlag = true
                    // Categories are sorted by id (a missing id as 0) before mapping. Id 650 and
                    // names containing "Test" (case-sensitive) are then dropped.
                    activity.pendingNavItems = categories
                        .sortedBy { it.categoryId ?: 0 }
                        .map { cat ->
                            val logo = cat.logoUrl ?: cat.logo
                            Category(
                                cat.categoryId ?: 0,
                                cat.name,
                                logo?.replace("`", "")?.replace("\"", "")?.trim(),
                                logo?.replace("`", "")?.replace("\"", "")?.trim(),
                                cat.programTotal ?: 0
                            )
                        }
                        .filterTo(ArrayList<Any>()) { it.id != 650 && !it.name.contains("Test") }

                    // pendingNavItems stays on the activity after the menu has been built from it.
                    activity.populateNavMenu(activity.pendingNavItems!!)
                } else {
                    activity.pendingFlag = false
                    activity.populateNavMenu(emptyList())
                }
                return Unit
            }
        }
    }
}
