/*
 * Turns a StreamInfo into an intent for LocalPlayerActivity. It cleans the URL, offers it as the
 * only server and packs the user agent and headers into one JSON string; launch errors become a
 * toast.
 */
package app.channels

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.telsara.app.R
import com.telsara.app.model.StreamInfo
import com.telsara.app.ui.LocalPlayerActivity
import org.json.JSONObject

object PlayerLauncher {

    fun launchPlayer(context: Context, streamInfo: StreamInfo, title: String?) {
        val intent = Intent(context, LocalPlayerActivity::class.java)
        
        var rawUrl2 = streamInfo.url.trim()
        
        rawUrl2 = rawUrl2.replace("\\\\/", "/").replace("\\/", "/")
        
        var finalUrl = rawUrl2.replace(" ", "%20")

        // Restore the double slash after the scheme
        if (finalUrl.startsWith("http:/") && !finalUrl.startsWith("http://")) {
            finalUrl = finalUrl.replaceFirst("http:/", "http://")
        }
        if (finalUrl.startsWith("https:/") && !finalUrl.startsWith("https://")) {
            finalUrl = finalUrl.replaceFirst("https:/", "https://")
        }
        
        intent.setDataAndType(Uri.parse(finalUrl), "video/*")
        intent.putExtra("title", title ?: context.getString(R.string.title_live_stream))
        
        intent.putStringArrayListExtra("server_urls", ArrayList(listOf(finalUrl)))
        intent.putStringArrayListExtra("server_names", ArrayList(listOf(context.getString(R.string.server_name_1))))
        
        val headersObj = JSONObject()

        streamInfo.userAgent?.let { headersObj.put("User-Agent", it) }

        // Explicit headers are applied after the user agent, so a "User-Agent" entry here
        // overwrites streamInfo.userAgent; JSONObject keys are case-sensitive, so "user-agent"
        // would stay a separate key.
        streamInfo.headers?.forEach { (key, value) ->
            headersObj.put(key, value)
        }
        
        if (!headersObj.has("User-Agent") && streamInfo.userAgent?.isNotEmpty() == true) {
             headersObj.put("User-Agent", streamInfo.userAgent)
        }
        // keep-alive is added only when no header named exactly "Connection" was supplied.
        if (!headersObj.has("Connection")) {
             headersObj.put("Connection", "keep-alive")
        }
        
        intent.putStringArrayListExtra("server_headers", ArrayList(listOf(headersObj.toString())))
        
        if (headersObj.has("User-Agent")) {
            intent.putExtra("User-Agent", headersObj.getString("User-Agent"))
        }
        
        Log.d("PlayerUtils", "Launching Local Player with URL: $finalUrl")
        
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "Error launching player: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
