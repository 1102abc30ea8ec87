/*
 * Looks up the device's public IP address from a plain-text HTTP service and caches it in an
 * AtomicReference. getPublicIp refreshes the cache on the calling thread when it is empty or
 * stale. Any failure is only logged and leaves the previous cached value in place.
 */
package app.channels

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern

object PublicIpProvider {
    val cachedIp = AtomicReference<String?>(null)
    private var lastFetchMillis = 0L

    @Volatile
    private var fetching = false

    @Synchronized
    fun fetchPublicIp() {
        if (fetching) return
        fetching = true
        try {
            val url = URL("https://api.ipify.org")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.setRequestProperty("User-Agent", "oztv")
            connection.instanceFollowRedirects = true

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()

            val ip = body.trim().lines().firstOrNull { it.isNotBlank() }?.substringBefore("<")?.trim().orEmpty()
            // Basic sanity check: ensure it looks like IPv4 or IPv6; otherwise ignore
            val ipPattern = Pattern.compile("^[0-9a-fA-F:.]+\$")
            // The pattern allows only hex digits, colons and dots, so it rejects empty or HTML
            // text, but it does not check that the address is well formed.
            if (ipPattern.matcher(ip).matches()) {
                cachedIp.set(ip)
                // The timestamp moves only on success, so after a failure every call to
                // getPublicIp tries the fetch again.
                lastFetchMillis = System.currentTimeMillis()
                Log.d("IpProvider", "Public IP updated: $ip")
            } else {
                Log.w("IpProvider", "Unexpected IP response: $body")
            }
        } catch (e: Exception) {
            Log.w("IpProvider", "Failed to fetch public IP: ${e.message}")
        } finally {
            // The flag is reset in finally so that an exception cannot leave it set.
            fetching = false
        }
    }

    // Returns the cached IP, first refreshing it (blocking) when missing or older than 30 minutes.
    fun getPublicIp(): String {
        val current = cachedIp.get()
        if (current == null || current.isBlank() || System.currentTimeMillis() - lastFetchMillis > 30 * 60 * 1000) {
            fetchPublicIp()
        }
        return cachedIp.get() ?: ""
    }
}
