package app.channels

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import com.telsara.app.MyApplication
import com.telsara.app.R
import com.telsara.app.model.live.NetflyPlayUrl
import com.telsara.app.security.NativeUtils
import com.telsara.app.ui.SmartDataSourceFactory
import com.telsara.app.util.TurboPlayerHelper
import com.telsara.app.util.TurboServerLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@OptIn(UnstableApi::class)
object MediaSourceBuilder {

    suspend fun buildMediaSource(
        url: String,
        headers: Map<String, String>,
        keyPair: String?,
        usernamePass: String?,
        passwordOnly: String?,
        drmType: String?,
        licenseUrl: String?,
        limitToAppSpecificDir: Boolean,
        isProxiedToLocal: Boolean
    ): MediaSource {
        val mergedHeaders = headers.toMutableMap()

        // A turbo stream (turbo://ID, a type 1 server) plays through the local proxy, which
        // fetches it from a turbo server of the live API's list and serves it as DASH on 127.0.0.1.
        val playUrl = if (TurboPlayerHelper.isTurboUrl(url)) withContext(Dispatchers.IO) {
            TurboServerLoader.fetchAndUpdateServersSync()
            TurboPlayerHelper(MyApplication.getInstance()).resolveStreamUrl(url)
        } ?: url else url
        
        // Provider streams get an auth token and a default User-Agent
        val isProvider = isProviderUrl(playUrl)
        val authToken = if (isProvider) withContext(Dispatchers.IO) { NativeUtils.generateAuthToken(MyApplication.getInstance()) } else null
        val finalUrl = if (authToken != null) {
            val separator = if (playUrl.contains("?")) "&" else "?"
            "${playUrl}${separator}token=$authToken"
        } else playUrl
        if (authToken != null) mergedHeaders["X-Auth-Token"] = authToken
        
        // Ensure User-Agent is set if missing
        if (isProvider && !mergedHeaders.containsKey("User-Agent")) {
            mergedHeaders["User-Agent"] = "acmeplay"
        }

        val side: Pair<String, String> = when {
            !usernamePass.isNullOrBlank() || !passwordOnly.isNullOrBlank() ->
                Pair(usernamePass?.trim() ?: "", passwordOnly?.trim() ?: "")
            !keyPair.isNullOrBlank() -> {
                val cleaned = keyPair!!.trim()
                if (cleaned.contains(":") && !cleaned.startsWith("{") && !cleaned.contains("license_key=")) {
                    val parts = cleaned.split(":", limit = 2)
                    if (parts.size == 2) Pair(parts[0].trim(), parts[1].trim())
                    else Pair(cleaned, "")
                } else {
                    Pair(cleaned, "")
                }
            }
            else -> Pair("", "")
        }
        val kidOrUserRaw = side.first
        val keyOrPassRaw = side.second

        // Requests to the local proxy go without extra headers
        val finalHeaders = if (finalUrl.contains("127.0.0.1")) {
            emptyMap()
        } else {
            mergedHeaders
        }

        val mpdDataSourceFactory = SmartDataSourceFactory().apply {
            defaultHeaders = finalHeaders
        }
        
        val dataSourceFactory: DataSource.Factory = if (!kidOrUserRaw.isBlank()) {
            KidDataSourceFactory(mpdDataSourceFactory, kidOrUserRaw)
        } else {
            mpdDataSourceFactory
        }

        // TS payload reader flags
        val switchFlags = 89

        val extractorsFactory = DefaultExtractorsFactory()
            .setTsExtractorFlags(switchFlags)

        val factory = DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)

        when {
            !licenseUrl.isNullOrBlank() && drmType?.lowercase() == "widevine" -> {
                try {
                    val widevineManager = createWidevineDrmManager(licenseUrl!!, mergedHeaders)
                    factory.setDrmSessionManagerProvider { widevineManager }

                } catch (e: Exception) {
                    Log.e("Widevine", "Failed to configure Widevine DRM: ${e.message}", e)
                }
            }

            !kidOrUserRaw.isBlank() || !keyOrPassRaw.isBlank() ->
                if (drmType?.lowercase() != "widevine") {
                    try {
                        val clearKeyManager = createClearKeyDrmManager(kidOrUserRaw, keyOrPassRaw)
                        factory.setDrmSessionManagerProvider { clearKeyManager }

                    } catch (e: Exception) {
                        Log.e("ClearKey", "Failed to configure ClearKey DRM: ${e.message}", e)
                    }
                }
        }

        val uri = Uri.parse(finalUrl)

        val lowerUrl = finalUrl.lowercase()
        val path = lowerUrl.substringBeforeLast("?")
        val mimeType: String? = if (limitToAppSpecificDir) null else when {
            // HLS markers
            lowerUrl.contains(".m3u8") || lowerUrl.contains("playlist") || lowerUrl.contains(".json") -> 
                MimeTypes.APPLICATION_M3U8
            // DASH markers
            lowerUrl.contains(".mpd") || lowerUrl.contains("manifest") -> 
                MimeTypes.APPLICATION_MPD
            // MPEG-TS markers
            lowerUrl.contains(".ts") || lowerUrl.contains("/ts/") -> 
                MimeTypes.VIDEO_MP2T
            // MP4 marker
            lowerUrl.contains(".mp4") ->
                MimeTypes.VIDEO_MP4
            // HLS path marker
            lowerUrl.contains("/hls/") ->
                MimeTypes.APPLICATION_M3U8
            // DASH path marker
            lowerUrl.contains("/dash/") -> 
                MimeTypes.APPLICATION_MPD
            // MPEG path marker
            lowerUrl.contains("/mpeg/") -> 
                MimeTypes.VIDEO_MP2T

            // Local Proxy Heuristics
            lowerUrl.contains("127.0.0.1") -> MimeTypes.APPLICATION_MPD // Default to MPD for proxied streams

            // Path Specific Heuristics (Fallback)
            path.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            path.endsWith(".ts") -> MimeTypes.VIDEO_MP2T
            path.endsWith(".mp4") -> MimeTypes.VIDEO_MP4
            
            else -> null
        }

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(uri)

        
        if (mimeType != null) {
            mediaItemBuilder.setMimeType(mimeType)
        }

        if (isProxiedToLocal) {
            mediaItemBuilder.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(C.TIME_UNSET)
                    .setMinOffsetMs(2000L)
                    .setMaxOffsetMs(30000L)
                    .build()
            )
        }

        val mediaItem = mediaItemBuilder.build()

        val source = factory.createMediaSource(mediaItem)
        


        return source
    }


    private fun createClearKeyDrmManager(rawKid: String, rawKey: String): DefaultDrmSessionManager {
        val jsonPayload = try {
            var kid = rawKid.trim()
            var key = rawKey.trim()

            if (kid.contains("license_key=")) {
                kid = kid.substringAfter("license_key=").trim()
            }
            if (key.contains("license_key=")) {
                key = key.substringAfter("license_key=").trim()
            }

            val jsonSource = if (kid.startsWith("{")) kid else if (key.startsWith("{")) key else null

            if (jsonSource != null) {
                val obj = JSONObject(jsonSource)
                if (obj.has("keys")) {
                    // It already looks like {"keys":[...]}, normalise each key and set type temporary
                    val keys = obj.optJSONArray("keys") ?: JSONArray()
                    val finalKeys = JSONArray()
                    for (i in 0 until keys.length()) {
                        val kObj = keys.optJSONObject(i) ?: continue
                        val rawK = kObj.optString("kid", "")
                        val rawKData = kObj.optString("k", "")
                        val ktype = kObj.optString("kty", "oct")
                        if (rawK.isNotBlank() && rawKData.isNotBlank()) {
                            val normObj = JSONObject()
                            normObj.put("kty", ktype)
                            normObj.put("kid", toBase64Url(rawK))
                            normObj.put("k", toBase64Url(rawKData))
                            finalKeys.put(normObj)
                        }
                    }
                    val wrapper = JSONObject()
                    wrapper.put("keys", finalKeys)
                    wrapper.put("type", "temporary")
                    wrapper.toString()
                } else {
                    // It looks like {"KID": "KEY"}, convert to JWK set for Android
                    val jwkSet = JSONArray()
                    val it = obj.keys()
                    while (it.hasNext()) {
                        val singleK = it.next()
                        val singleV = obj.optString(singleK, "")
                        if (singleK.isNotBlank() && singleV.isNotBlank()) {
                            val kB64 = toBase64Url(singleV)
                            val kIdB64 = toBase64Url(singleK)
                            val jwk = JSONObject()
                            jwk.put("kty", "oct")
                            jwk.put("kid", kIdB64)
                            jwk.put("k", kB64)
                            jwkSet.put(jwk)
                        }
                    }
                    val wrapper = JSONObject()
                    wrapper.put("keys", jwkSet)
                    wrapper.put("type", "temporary")
                    wrapper.toString()
                }
            } else {
                // Check if it's in "KID:KEY" format for single or multiple keys
                // Look for KID:KEY pairs separated by ",", ";" or "\n"
                val pairs = if (kid.contains(":")) kid else if (key.contains(":")) key else "$kid:$key"
                val parts = pairs.split(",", ";", "\n").map { it.trim() }
                val kidKeyList = parts.filter { it.contains(":") }

                if (kidKeyList.isNotEmpty()) {
                    val jwkSet = JSONArray()
                    for (pair in kidKeyList) {
                        val kidKey = pair.split(":", limit = 2)
                        if (kidKey.size == 2) {
                            val singleK = kidKey[0].trim()
                            val singleV = kidKey[1].trim()
                            if (singleK.isNotBlank() && singleV.isNotBlank()) {
                                val kB64 = toBase64Url(singleV)
                                val kIdB64 = toBase64Url(singleK)
                                val jwk = JSONObject()
                                jwk.put("kty", "oct")
                                jwk.put("kid", kIdB64)
                                jwk.put("k", kB64)
                                jwkSet.put(jwk)
                            }
                        }
                    }
                    val wrapper = JSONObject()
                    wrapper.put("keys", jwkSet)
                    wrapper.put("type", "temporary")
                    wrapper.toString()
                } else {
                    val k = toBase64Url(kid)
                    val v = toBase64Url(key)
                    """{"keys":[{"kty":"oct","k":"$v","kid":"$k"}],"type":"temporary"}"""
                }
            }
        } catch (e: Exception) {
            Log.e("ClearKey", "Failed to parse JSON ClearKey payload: ${e.message}", e)
            val k = toBase64Url(rawKid)
            val v = toBase64Url(rawKey)
            """{"keys":[{"kty":"oct","k":"$v","kid":"$k"}],"type":"temporary"}"""
        }

        Log.d("ClearKey", "Final ClearKey JSON payload built (${jsonPayload.length} chars)")
        val callback = LocalMediaDrmCallback(jsonPayload.toByteArray(Charsets.UTF_8))

        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(true)
            .build(callback)
    }

    private fun createWidevineDrmManager(licenseUrl: String, headers: Map<String, String>): DefaultDrmSessionManager {
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(headers)

        val callback = HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory)

        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(true)
            .build(callback)
    }

    private fun toBase64Url(raw: String): String {
        val clean = raw.trim().replace("\"", "").replace(" ", "")
        if (clean.isEmpty()) return ""
        
        // Check if it looks like hex (only 0-9, a-f, A-F)
        val isHex = java.util.regex.Pattern.compile("^[0-9a-fA-F]+$").matcher(clean).matches()
        if (isHex && clean.length % 2 == 0) {
            return try {
                val bytes = clean.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
            } catch (_: Exception) {
                // Fallback to B64 replacement if hex logic fails
                clean.replace("+", "-").replace("/", "_").replace("=", "")
            }
        }
        
        // Assume it's already B64 but make it URL-safe
        return clean.replace("+", "-").replace("/", "_").replace("=", "")
    }

    fun buildHeaders(localServers: List<NetflyPlayUrl>?, validUrls: List<String>): List<Map<String, String>> {
        // Create a map of local server URLs to their headers for easy lookup
        val localServerHeaderMap = LinkedHashMap<String, Map<String, String>>()
        localServers?.forEach { server ->
            val url = server.playUrl?.normalizeKey()
            val ref = server.headers
            if (!url.isNullOrBlank() && ref != null) localServerHeaderMap[url] = ref
        }

        // Assemble a list of headers for each valid URL by copying any associated headers
        return validUrls.map { url ->
            val normalized = url.normalizeKey()
            val layered = localServerHeaderMap[normalized]?.toMutableMap() ?: mutableMapOf()
            
            // Add the provider's default User-Agent if applicable
            if (isProviderUrl(url) && !layered.containsKey("User-Agent")) {
                layered["User-Agent"] = "acmeplay"
            }
            
            layered
        }
    }

    private fun String.normalizeKey() = this.replace("`", "").replace("\"", "").trim()

    fun buildServerLabels(context: Context, localServers: List<NetflyPlayUrl>?, validUrls: List<String>): List<String> {
        val localServerTitleMap = LinkedHashMap<String, String>()
        localServers?.forEach { server ->
            val url = server.playUrl?.normalizeKey()
            val title = server.quality?.trim()
            if (!url.isNullOrBlank() && !title.isNullOrBlank()) localServerTitleMap[url] = title
        }

        return validUrls.mapIndexed { index, url ->
            val normalized = url.normalizeKey()
            if (localServerTitleMap.containsKey(normalized)) {
                localServerTitleMap[normalized]!!
            } else {
                context.getString(R.string.server_number, index + 1)
            }
        }
    }

    fun distinctPlayUrls(localServers: List<NetflyPlayUrl>?): List<String> {
        return localServers.orEmpty()
            .sortedWith(NetflyPlayUrlTypeComparator())
            .mapNotNull { it.playUrl?.normalizeKey() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    fun isProviderUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host.orEmpty()
        val path = uri.path.orEmpty()
        return host.contains("acme-play", ignoreCase = true) ||
                host.contains("acmestream", ignoreCase = true) ||
                path.contains("acmeplay", ignoreCase = true) ||
                path.contains("acme-play", ignoreCase = true) ||
                path.contains("acmestream", ignoreCase = true) ||
                path.contains("/api/v1/", ignoreCase = true)
    }
}
