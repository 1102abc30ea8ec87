/*
 * Routes the result of an asynchronous channel load to the handler chosen by the kind number. The
 * two values captured at construction and the result and error passed to invoke are cast to the
 * types that kind expects. Kinds 0–3 hand off to CategoriesFragment handlers and kind 4 to
 * channelSelectionCallback, which picks a stream URL and starts the player. Kinds 5 and 6 continue
 * events and home-screen work, while 7 and any higher kind filter a channel list for a
 * caller-supplied callback. The casts are unchecked, so a kind paired with the wrong values fails
 * with ClassCastException only when invoked.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.view.View
import android.widget.Toast
import app.channels.PlayerLauncher
import com.telsara.app.R
import com.telsara.app.model.Channel
import com.telsara.app.model.StreamInfo
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.ui.home.HomeFragment

/**
 * Result callback for channel loads; [kind] selects the handler, [first] and [second]
 * are the values it works with.
 */
class ChannelSelectionCallback(val kind: Int, val first: Any?, val second: Any?) : (Any?, Any?) -> Any {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any?, error: Any?): Any {
        return when (kind) {
            0 -> CategoriesFragment.onChannelsLoaded(first as CategoriesFragment, second as List<Int>, result as List<NetflyChannel>?, error as String?)
            1 -> CategoriesFragment.onViewChannelsLoaded(first as CategoriesFragment, second as View, result as List<NetflyChannel>?, error as String?)
            2 -> CategoriesFragment.onNamedChannelsLoaded(first as CategoriesFragment, second as String, result as List<NetflyChannel>?, error as String?)
            3 -> CategoriesFragment.onChannelLoaded(first as CategoriesFragment, second as Channel, result as NetflyChannel?, error as String?)
            4 -> {
                channelSelectionCallback(first as ChannelsFragment, second as Channel, result as NetflyChannel?, error as String?)
                Unit
            }
            5 -> {
                val fragment = first as EventsFragment
                val dialog = second as Dialog
                val channels = result as List<NetflyChannel>?
                if (fragment.isAdded) {
                    val channel = channels?.firstOrNull()
                    if (channel != null) {
                        // The category comes from categoryId, then the first entry of categoryIds,
                        // then 0, so a channel with neither still yields a usable id.
                        val categoryId = channel.categoryId ?: channel.categoryIds?.firstOrNull() ?: 0
                        val id = channel.id
                        // Only the first channel of the result is used, and it is fetched again by
                        // id; EventsChannelHandler receives the resolved category, the id and the
                        // dialog.
                        fragment.liveRepository.findChannel(id, EventsChannelHandler(fragment, categoryId, id, dialog, 0) as (NetflyChannel?, String?) -> Unit)
                    } else {
                        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.events_channel_unavailable), Toast.LENGTH_SHORT).show()
                    }
                }
                Unit
            }
            6 -> {
                val fragment = first as HomeFragment
                val view = second as View
                val channel = result as NetflyChannel?
                if (fragment.isAdded) {
                    // If the fragment has no activity, the safe call skips the UI-thread post and
                    // the loaded channel is discarded.
                    fragment.activity?.runOnUiThread(androidx.media3.common.util.DispatchRunnable(view, channel, fragment, 9))
                }
                Unit
            }
            7 -> {
                // Search: every word must occur in the name, or an all-digit query must equal the channel id.
                val query = first as String
                val callback = second as (List<NetflyChannel>?, String?) -> Unit
                val channels = result as List<NetflyChannel>?
                if (channels != null) {
                    // A blank query passes the list through unfiltered.
                    if (query.isBlank()) {
                        callback(channels, null)
                    } else {
                        // For example, "sport  hd" splits into ["sport", "hd"], which matches "HD
                        // Sport 1" because both terms occur in it case-insensitively.
                        val terms = query.trim().split(Regex("\\s+"))
                        val matches = channels.filter { channel ->
                            val nameMatches = terms.all { term -> (channel.name ?: "").contains(term, ignoreCase = true) }
                            // The digit check runs on the untrimmed query, so "42" matches channel
                            // id 42, but "42 " can only match by name.
                            val idMatches = query.all { it.isDigit() } && channel.id.toString() == query
                            nameMatches || idMatches
                        }
                        callback(matches, null)
                    }
                } else {
                    // A null list forwards the error message, so the callback sees either a list
                    // or an error.
                    callback(null, error as String?)
                }
                Unit
            }
            else -> {
                // A null category id means the list is passed on without filtering.
                val categoryId = first as Int?
                val callback = second as (List<NetflyChannel>?, String?) -> Unit
                var channels = result as List<NetflyChannel>?
                if (channels != null) {
                    if (categoryId != null) {
                        // Only channels for which hasCategory(categoryId) is true are kept.
                        channels = channels.filter { it.hasCategory(categoryId) }
                    }
                    callback(channels, null)
                } else {
                    callback(null, error as String?)
                }
                Unit
            }
        }
    }
}

/**
 * Selection callback: resolve the loaded channel's stream URL and start the player.
 */
fun channelSelectionCallback(activity: ChannelsFragment, channel: Channel, ch: NetflyChannel?, err: String?) { activity.apply {
    // A detached fragment ignores the result, which keeps requireContext below from throwing.
    if (!isAdded) return
    // The skeleton is hidden before either outcome, so the loading placeholder clears on failure
    // too.
    skeletonLayout.hide()
    if (ch != null) { val rawUrl = ChannelsFragment.pickPlayUrl(ch.turboUrl, ch.playUrlList)
        // A null or empty URL from pickPlayUrl shows a toast instead of launching; the player
        // title comes from the selected Channel, not the loaded one.
        if (!rawUrl.isNullOrEmpty()) { PlayerLauncher.launchPlayer(requireContext(), StreamInfo(rawUrl, null, null), channel.name) } else { Toast.makeText(context, "No stream URL available", Toast.LENGTH_SHORT).show() }
    } else { Toast.makeText(context, "Failed to load channel", Toast.LENGTH_SHORT).show() }
} }
