/*
 * Runs a logging-only walk through the live-TV repository calls. Categories are fetched first, and
 * the hot-channel, category-channel, property and random-video requests are all issued from inside
 * that callback, only after it reports no error. The hot-channel branch takes the first channel,
 * logs which stream URL playChannel would pick, then requests that channel's EPG and passes the
 * result to handleEpgs. Nothing is returned or stored; every outcome ends as a log line under TAG.
 */
package com.telsara.app.util

import android.util.Log

import com.telsara.app.api.LiveRepository
import com.telsara.app.model.live.NetflyCategory
import com.telsara.app.model.live.NetflyChannel

class LiveWorkflow {
    private val repository = LiveRepository()
    private val TAG = "NetflyWorkflow"

    fun startWorkflow() {
        Log.d(TAG, "Starting Netfly Workflow Simulation")
        
        // 1. Get Categories
        repository.getCategories { categories, error ->
            if (error != null) {
                // A category error ends the whole workflow here, so none of the later requests are
                // made.
                Log.e(TAG, "Failed to get categories: $error")
                return@getCategories
            }
            // If error is null but categories is null, the size logs as null and category below
            // becomes null, so only the category-channel request is skipped.
            Log.d(TAG, "Categories: ${categories?.size}")
            
            // Pick the "Sport" category, if there is one
            val category = categories?.firstOrNull { it.name.equals("Sport", ignoreCase = true) }
            
            // 2. Get Hot Channels
            repository.getHotChannels { channels, channelError ->
                if (channelError != null) {
                    Log.e(TAG, "Failed to get hot channels: $channelError")
                } else {
                    Log.d(TAG, "Hot Channels: ${channels?.size}")
                    // Only the first hot channel is played and gets an EPG request; an empty or
                    // null list skips both without logging anything.
                    val channel = channels?.firstOrNull()
                    
                    if (channel != null) {
                        // 3. Play Channel
                        playChannel(channel)
                        
                        // 4. Get EPG
                        repository.getEpgs(channel.id, null) { epgs, epgError ->
                             handleEpgs(channel, epgs, epgError)
                        }
                    }
                }
            }
                
            // 5. Get Channels by Category (if category exists)
            if (category != null) {
                // This request is issued right after the hot-channel one without waiting for its
                // callback, as are the property and video requests, so the order of their log
                // lines depends on when the repository answers.
                repository.getChannelsByCategory(category.categoryId) { catChannels, catError ->
                    if (catError != null) {
                        Log.e(TAG, "Failed to get channels for category ${category.name}: $catError")
                    } else {
                        Log.d(TAG, "Channels in ${category.name}: ${catChannels?.size}")
                    }
                }
            }
                
            // 6. Get Properties
            repository.getProperties { properties, propError ->
                if (propError != null) {
                    Log.e(TAG, "Failed to get properties: $propError")
                } else {
                    Log.d(TAG, "Properties received: $properties")
                }
            }

            // 7. Get Random Video
            repository.getRandomVideo(null, null) { video, videoError ->
                if (videoError != null) {
                    Log.e(TAG, "Failed to get random video: $videoError")
                } else {
                    Log.d(TAG, "Random Video: $video")
                }
            }
        }
    }

    private fun playChannel(channel: NetflyChannel) {
        Log.d(TAG, "Simulating Player for: ${channel.name}")
        // Each find keeps the first entry of that type and ignores later ones; a null playUrlList
        // leaves both values null.
        val normalUrl = channel.playUrlList?.find { it.type == 0 }?.playUrl
        val turboUrl = channel.playUrlList?.find { it.type == 1 }?.playUrl
        
        // Type 1 URLs take precedence over type 0, then the channel's own turbo URL
        val url = turboUrl ?: normalUrl ?: channel.turboUrl
        
        if (url != null) {
            when {
                url.startsWith("http") -> {
                    Log.d(TAG, "Protocol: HTTP/DASH/HLS")
                    Log.d(TAG, "Playing Standard URL: $url")
                }
                url.startsWith("turbo://") -> {
                    Log.d(TAG, "Protocol: Turbo RTC")
                    Log.d(TAG, "Connecting to RTC Stream: $url")
                }
                else -> {
                    Log.d(TAG, "Protocol: Unknown")
                    Log.d(TAG, "URL: $url")
                }
            }
        } else {
            Log.e(TAG, "No valid stream URL found")
        }
    }
    
    /**
     * Only the size of epgs is read, never its elements; a null list logs its size as null.
     */
    private fun handleEpgs(channel: NetflyChannel, epgs: List<*>?, error: String?) {
        if (error != null) {
             Log.e(TAG, "Failed to get EPGs: $error")
        } else {
             Log.d(TAG, "EPGs for ${channel.name}: ${epgs?.size}")
        }
    }
}
