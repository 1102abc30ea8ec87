/*
 * Acts as an OkHttp interceptor whose kind, fixed at construction, picks one of four behaviours:
 * moving the request to the configured live API host, adding session token and language headers,
 * giving requests a default Cache-Control, or marking responses cacheable. Kinds 1, 4 and any
 * unknown value all add the headers. No state is kept between calls.
 */
package app.live

import com.telsara.app.MyApplication
import com.telsara.app.security.SessionTokenCache
import app.channels.ConfigManager
import androidx.preference.PreferenceManager
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.net.URI
import java.util.Locale

class ApiInterceptor(@JvmField val kind: Int) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return when (kind) {
            0 -> chain.proceed(rewriteHost(chain.request()))
            1 -> chain.proceed(appendMappedHeaders(chain.request()))
            2 -> {
                val original: Request = chain.request()
                // A Cache-Control already on the request is kept as it is; only a request without
                // one gets the default of an hour's freshness plus a day of stale-if-error use.
                val hasHeader = original.header("Cache-Control") != null
                chain.proceed(if (hasHeader) original else {
                    val withHeader: Request.Builder = original.newBuilder()
                    withHeader.header("Cache-Control", "public, max-age=3600, stale-if-error=86400")
                    withHeader.build()
                })
            }
            3 -> onlyAddCacheIfMissing(chain)
            4 -> chain.proceed(appendMappedHeaders(chain.request()))
            else -> chain.proceed(appendMappedHeaders(chain.request()))
        }
    }

    // Points the request at the configured live API host; on any parse error the request is left unchanged.
    private fun rewriteHost(request: Request): Request {
        val dynamicUrl = ConfigManager.getLiveApiUrl(null)
        if (!dynamicUrl.isBlank()) {
            try {
                val dynamicBase = URI(dynamicUrl)
                // Path and query stay as they were, and a base with no scheme falls back to http.
                val builder = request.url.newBuilder().scheme(dynamicBase.scheme ?: "http").host(dynamicBase.host)
                // URI reports -1 when the base names no port, so only an explicit port is copied.
                if (dynamicBase.port != -1) {
                    builder.port(dynamicBase.port)
                }
                return request.newBuilder().url(builder.build()).build()
            } catch (e: Exception) {
            }
        }
        return request
    }

    private fun appendMappedHeaders(request: Request): Request {
        val instance = MyApplication.getInstance()
        val builder = request.newBuilder()
        // addHeader appends rather than replaces, so any header of this name already on the
        // request stays alongside.
        builder.addHeader("X-Session-Token", SessionTokenCache.get(instance))
        val fallbackLang = Locale.getDefault().language
        // The language picked in app settings wins; the device language covers both a missing key
        // and a stored null.
        val preferred = PreferenceManager.getDefaultSharedPreferences(instance).getString("Locale.Helper.Selected.Language", fallbackLang)
        builder.addHeader("Accept-Language", preferred ?: fallbackLang)
        return builder.build()
    }

    // Marks the response cacheable for an hour unless the request asked for no-cache.
    private fun onlyAddCacheIfMissing(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val res = chain.proceed(request)
        val reqCacheControl: String? = request.header("Cache-Control")

        // Matching ignores case, so No-Cache also leaves the server's response headers untouched.
        if (reqCacheControl == null || !reqCacheControl.contains("no-cache", true)) {
            return res.newBuilder()
                .header("Cache-Control", "public, max-age=3600")
                .build()
        }

        return res
    }
}
