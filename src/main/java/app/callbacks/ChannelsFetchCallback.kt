package app.callbacks

import android.util.Log
import app.live.LiveRepository
import com.google.gson.Gson
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.model.live.NetflyResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives the full channel list that LiveRepository.loadChannels requested. A reply with body
 * code 200 and a non-empty list replaces the memory cache and is written to the disk cache
 * (live_channels_cache.json); every queued callback then gets the list through deliverChannels.
 * Any other reply, or a failure, reaches them as an error message.
 */
class ChannelsFetchCallback(private val repository: LiveRepository) :
    Callback<NetflyResponse<List<NetflyChannel>>> {

    override fun onResponse(
        call: Call<NetflyResponse<List<NetflyChannel>>>,
        response: Response<NetflyResponse<List<NetflyChannel>>>
    ) {
        val body = response.body()
        if (response.isSuccessful && body != null && body.code == 200) {
            val channels = body.data
            if (!channels.isNullOrEmpty()) {
                synchronized(LiveRepository) {
                    LiveRepository.liveChannels = channels
                    LiveRepository.liveChannelsCacheTime = System.currentTimeMillis()
                }
                LiveRepository.executor.execute {
                    try {
                        repository.getDiskCacheFile("live_channels_cache.json").writeText(Gson().toJson(channels))
                    } catch (e: Exception) {
                        Log.w("LiveRepository", "Failed to write channels disk cache", e)
                    }
                }
            }
            LiveRepository.deliverChannels(null, channels)
        } else {
            LiveRepository.deliverChannels("Error: " + response.code(), null)
        }
    }

    override fun onFailure(call: Call<NetflyResponse<List<NetflyChannel>>>, t: Throwable) {
        LiveRepository.deliverChannels(t.message, null)
    }
}
