/*
 * Provides the providers' shared HTTP calls: get and post build an OkHttp request, send it
 * synchronously on one of two clients and wrap the body text and status code in a ResponseWrapper.
 * Both clients are built once, when the object is first used, and share one lazily created disk
 * cache and the same interceptor. Only the main client carries the DNS chosen in preferences. A
 * 403 from either call also runs onApiForbidden when that is set, and network failures come back
 * as an empty body with code 500 rather than as an exception.
 */
package com.telsara.app.providers

import android.content.Context
import com.google.gson.Gson
import com.telsara.app.MyApplication
import okhttp3.Cache
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Shared HTTP helper for the providers: app.get()/app.post() backed by an
 * on-disk cache, with an optional custom DNS setting.
 */
object app {
    /**
     * Because this is lazy, the cache directory is only created on first access, which the init
     * block triggers, and both builders then receive the same instance.
     */
    private val cache: Cache by lazy { createSharedCache() }

    /** The one cache both clients use (ServiceFactory type 5). */
    @JvmStatic
    fun getSharedCache(): Cache = cache
    private val client: OkHttpClient
    private val systemDnsClient: OkHttpClient

    /**
     * The DNS preference is read only here, so a changed dns_type reaches the main client only
     * after the process restarts and this object is initialized again.
     */
    init {
        val builder = OkHttpClient.Builder()
        builder.cache(cache)
        builder.addInterceptor(x9.a_2())
        getCustomDns()?.let { builder.dns(it) }
        client = builder.build()

        // Plain client using the system DNS; get/post pick it when useSystemDns is set.
        val systemDnsBuilder = OkHttpClient.Builder()
        systemDnsBuilder.cache(cache)
        systemDnsBuilder.addInterceptor(x9.a_2())
        systemDnsClient = systemDnsBuilder.build()
    }

    private val gson = Gson()

    private fun createSharedCache(): Cache {
        val cacheDir = File(MyApplication.instance.cacheDir, "provider_api_cache")
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // The size limit is 10 * 1024 * 1024 = 10,485,760 bytes, which is 10 MiB.
        return Cache(cacheDir, 10L * 1024 * 1024)
    }

    /**
     * Reads the saved DNS choice; null means the system default is used.
     * For a named public DNS service, every lookup returns that service's addresses.
     */
    private fun getCustomDns(): Dns? {
        val prefs = MyApplication.instance.applicationContext
            .getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
        // A missing key and a stored null both count as "default", which gives no custom resolver.
        val dnsType = prefs.getString("dns_type", "default") ?: "default"
        if (dnsType == "default") return null
        return object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                when (dnsType) {
                    "cloudflare" -> {
                        return listOf(
                            InetAddress.getByName("1.1.1.1"),
                            InetAddress.getByName("1.0.0.1")
                        )
                    }
                    "google" -> {
                        return listOf(
                            InetAddress.getByName("8.8.8.8"),
                            InetAddress.getByName("8.8.4.4")
                        )
                    }
                    "opendns" -> {
                        return listOf(
                            InetAddress.getByName("208.67.222.222"),
                            InetAddress.getByName("208.67.220.220")
                        )
                    }
                }

                // Fallback to system default DNS
                return try {
                    InetAddress.getAllByName(hostname).toList()
                } catch (e: NullPointerException) {
                    // Rewrapping the error as UnknownHostException, which is an IOException, lets
                    // OkHttp report it as an ordinary lookup failure instead of crashing.
                    val unknownHostException = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
                    unknownHostException.initCause(e)
                    throw unknownHostException
                }
            }
        }
    }

    fun get(
        url: String,
        referer: String? = null,
        headers: Map<String, String>? = null,
        useSystemDns: Boolean = false
    ): ResponseWrapper {
        val request = Request.Builder()
            .url(url)
            .apply {
                if (referer != null) header("Referer", referer)
                // Map entries are applied after the referer and header() replaces earlier values,
                // so a "Referer" key in headers overrides the referer argument.
                headers?.forEach { (key, value) -> header(key, value) }
            }
            .build()
        val client = if (useSystemDns) systemDnsClient else this.client
        return try {
            val response = client.newCall(request).execute()
            if (response.code == 403) onApiForbidden?.invoke()
            // A missing body gives "", so callers always receive a non-null string.
            ResponseWrapper(response.body?.string().orEmpty(), response.code)
        } catch (e: IOException) {
            e.printStackTrace()
            // A failed connection shows up as status 500, the same code as a real server 500.
            ResponseWrapper("", 500)
        }
    }

    fun post(
        url: String,
        requestBody: RequestBody,
        referer: String? = null,
        headers: Map<String, String>? = null,
        useSystemDns: Boolean = false
    ): ResponseWrapper {
        val request = Request.Builder()
            .url(url)
            .method("POST", requestBody)
            .apply {
                if (referer != null) header("Referer", referer)
                headers?.forEach { (key, value) -> header(key, value) }
            }
            .build()
        // This makes the same client choice as get: true selects the client without custom DNS.
        val client = if (useSystemDns) systemDnsClient else this.client
        return try {
            val response = client.newCall(request).execute()
            if (response.code == 403) onApiForbidden?.invoke()
            ResponseWrapper(response.body?.string().orEmpty(), response.code)
        } catch (e: IOException) {
            e.printStackTrace()
            ResponseWrapper("", 500)
        }
    }
}
