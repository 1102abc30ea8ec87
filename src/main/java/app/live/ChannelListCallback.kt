/*
 * Turns a Retrofit channel-list response into the callback's (list, error) pair, and hides adult
 * channels when the parental control preference is on.
 */
package app.live

import android.content.Context
import com.telsara.app.MyApplication
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.model.live.NetflyResponse
import app.channels.ParentalControl
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelListCallback(@JvmField val callback: (List<NetflyChannel>?, String?) -> Unit) : Callback<NetflyResponse<List<NetflyChannel>>> {

    override fun onFailure(call: Call<NetflyResponse<List<NetflyChannel>>>, t: Throwable) {
        // The list is null, and the error is the throwable's message, which may itself be null.
        callback.invoke(null, t.message)
    }

    override fun onResponse(call: Call<NetflyResponse<List<NetflyChannel>>>, response: Response<NetflyResponse<List<NetflyChannel>>>) {
        // This needs both HTTP success and a body code of 200, so an HTTP 200 whose body code is
        // 500 reports "Error: 200".
        if (response.isSuccessful && response.body() != null && response.body()!!.code == 200) {
            val body = response.body()
            val list = body?.data

            // Missing data gives a null list with no error.
            callback.invoke(list?.let { channels ->
                val context: Context = MyApplication.getInstance()
                // With parental control on, adult channels are hidden
                if (context.getSharedPreferences("parental_control_prefs", Context.MODE_PRIVATE).getBoolean("is_enabled", false)) {
                    // The preference is read on each response, so a change to it shows on the next
                    // load.
                    channels.filter { channel -> channel.isAdult != 1 && !ParentalControl.isAdultContent(channel.name) }
                } else {
                    channels
                }
            }, null)
        } else {
            callback.invoke(null, "Error: " + response.code())
        }
    }
}
