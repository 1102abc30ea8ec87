/*
 * Tunes Glide for the device type. Both callbacks first check whether the UI mode is television.
 * applyOptions sets memory factors, a 100 MiB disk cache and decode options that are lighter on
 * TVs. registerComponents builds an HTTP/1.1-only client with platform-default TLS trust, a
 * per-device dispatcher, one header interceptor and two response interceptors, then registers it
 * with the registry.
 */
package com.telsara.app.glide

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import app.live.ApiInterceptor
import f7.ResponseInterceptor
import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Protocol

class TelsaraGlideModule : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // A missing UiModeManager or any exception counts as a non-TV device.
        val isAndroidTv = try {
            val uiModeManager =
                context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            (uiModeManager?.currentModeType ?: Configuration.UI_MODE_TYPE_UNDEFINED) ==
                    Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) {
            false
        }

        if (isAndroidTv) {
            val calculator = MemorySizeCalculator.Builder(context)
                // TV uses factors of 0.35 and 0.5, against 1 and 1.5 on other devices, so both
                // values set below come out smaller.
                .setMemoryCacheScreens(0.35f)
                .setBitmapPoolScreens(0.5f)
                .build()

            builder.setMemoryCache(LruResourceCache(calculator.memoryCacheSize.toLong()))
            builder.setBitmapPool(LruBitmapPool(calculator.bitmapPoolSize.toLong()))
        } else {
            val calculator = MemorySizeCalculator.Builder(context)
                .setMemoryCacheScreens(1f)
                .setBitmapPoolScreens(1.5f)
                .build()

            builder.setMemoryCache(LruResourceCache(calculator.memoryCacheSize.toLong()))
            builder.setBitmapPool(LruBitmapPool(calculator.bitmapPoolSize.toLong()))
        }

        // 100L * 1024 * 1024 = 104,857,600 bytes, which is 100 MiB.
        builder.setDiskCache(InternalCacheDiskCacheFactory(context, 100L * 1024 * 1024))

        // The options prefer RGB_565 decoding. The disk cache strategy and skipping the memory
        // cache depend on isAndroidTv.
        builder.setDefaultRequestOptions(
            RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(if (isAndroidTv) DiskCacheStrategy.RESOURCE else DiskCacheStrategy.NONE)
                .skipMemoryCache(isAndroidTv)
        )
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default trust store.
        trustManagerFactory.init(null as KeyStore?)
        val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustManagers, SecureRandom())

        val isAndroidTv = try {
            val uiModeManager =
                context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            (uiModeManager?.currentModeType ?: Configuration.UI_MODE_TYPE_UNDEFINED) ==
                    Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) {
            false
        }

        val dispatcher = Dispatcher().apply {
            // The value is 12 on TV and 24 elsewhere.
            maxRequests = if (isAndroidTv) 12 else 24
            // The per-host limit is 4 on TV and 6 elsewhere.
            maxRequestsPerHost = if (isAndroidTv) 4 else 6
        }

        val okHttpClientBuilder = OkHttpClient.Builder()

        // Restrict the client to HTTP/1.1
        okHttpClientBuilder.protocols(listOf(Protocol.HTTP_1_1))

        okHttpClientBuilder.dispatcher(dispatcher)

        okHttpClientBuilder.sslSocketFactory(
            sslContext.socketFactory,
            trustManagers.first { it is X509TrustManager } as X509TrustManager
        )

        // ApiInterceptor(2), which defaults the request Cache-Control, goes in first, then
        // ResponseInterceptor 0 and 1, and they keep that order.
        okHttpClientBuilder.addInterceptor(ApiInterceptor(2))
        okHttpClientBuilder.addInterceptor(ResponseInterceptor(0))
        okHttpClientBuilder.addInterceptor(ResponseInterceptor(1))

        okHttpClientBuilder.connectTimeout(6L, TimeUnit.SECONDS)
        okHttpClientBuilder.readTimeout(6L, TimeUnit.SECONDS)
        okHttpClientBuilder.writeTimeout(6L, TimeUnit.SECONDS)

        // The finished client is built and registered, so Glide's network image loads go through
        // it.
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(okHttpClientBuilder.build())
        )
    }
}
