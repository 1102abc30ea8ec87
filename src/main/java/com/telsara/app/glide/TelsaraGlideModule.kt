/*
 * Tunes Glide for the device type. Both callbacks first check whether the UI mode is television. b
 * sets memory factors, a 100 MiB size and decode options that are lighter on TVs. C builds an
 * HTTP/1.1-only client with platform-default TLS trust, a per-device dispatch setup, one header
 * interceptor and two response interceptors, then registers it with the registry.
 */
package com.telsara.app.glide

import a.b_2
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import com.bumptech.glide.c_2
import com.bumptech.glide.k_2
import com.telsara.app.providers.extractors.HeaderInterceptor
import f7.ResponseInterceptor
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Collections
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import ma.h_2
import p2.f_2
import u9.h0_2
import u9.i0_2
import u9.j0_2

class TelsaraGlideModule : h_2() {

    override fun b(context: Context, builder: com.bumptech.glide.f_2) {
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
            val calculator = q2.f_2(context).apply {
                // TV uses factors of 0.35 and 0.5, against 1 and 1.5 on other devices, so both
                // values set below come out smaller.
                d = 0.35f
                e = 0.5f
            }.let { q2.g_2(it) }

            builder.f = q2.e_2(calculator.b)
            builder.d = p2.g_2(calculator.a)
        } else {
            val calculator = q2.f_2(context).apply {
                d = 1f
                e = 1.5f
            }.let { q2.g_2(it) }

            builder.f = q2.e_2(calculator.b)
            builder.d = p2.g_2(calculator.a)
        }

        // 100L * 1024 * 1024 = 104,857,600 bytes, which is 100 MiB.
        builder.i = aa.a_2(context, 100L * 1024 * 1024)

        // The options prefer RGB_565 decoding. The l_2 value and the C flag depend on isAndroidTv.
        builder.m = a3.b_2(
            17,
            e3.f_2()
                .n(m2.b_2.PREFER_RGB_565)
                .h(if (isAndroidTv) o2.l_2.d else o2.l_2.b)
                .C(isAndroidTv)
        )
    }

    override fun C(context: Context, glide: c_2, registry: k_2) {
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

        val channelBuilder = f_2().apply {
            synchronized(this) {
                // The value is 12 on TV and 24 elsewhere. It is set while holding the builder's
                // own lock.
                a = if (isAndroidTv) 12 else 24
            }
            k()
            // The value passed to n is 4 on TV and 6 elsewhere.
            n(if (isAndroidTv) 4 else 6)
        }

        val okHttpClientBuilder = h0_2()

        // Restrict the client to HTTP/1.1
        val http11 = j0_2.HTTP_1_1
        // The list holds only HTTP_1_1, so all four require checks below pass.
        val protocols = w8.k_2.q0(b_2.y(http11))
        val h2PriorKnowledge = j0_2.H2_PRIOR_KNOWLEDGE
        require(protocols.contains(h2PriorKnowledge) || protocols.contains(http11)) {
            "protocols must contain h2_prior_knowledge or http/1.1: $protocols"
        }
        require(!protocols.contains(h2PriorKnowledge) || protocols.size <= 1) {
            "protocols containing h2_prior_knowledge cannot use other protocols: $protocols"
        }
        require(!protocols.contains(j0_2.HTTP_1_0)) {
            "protocols must not contain http/1.0: $protocols"
        }
        require(!protocols.contains(null)) {
            "protocols must not contain null"
        }
        protocols.remove(j0_2.SPDY_3)
        // Field A is cleared whenever the protocol list changes, so that it matches the new list.
        if (protocols != okHttpClientBuilder.s) {
            okHttpClientBuilder.A = null
        }
        okHttpClientBuilder.s = Collections.unmodifiableList(protocols)

        okHttpClientBuilder.a = channelBuilder

        okHttpClientBuilder.e(
            sslContext.socketFactory,
            trustManagers.first { it is X509TrustManager } as X509TrustManager
        )

        // HeaderInterceptor(2) goes in first, then ResponseInterceptor 0 and 1, and they keep that
        // order.
        okHttpClientBuilder.c(HeaderInterceptor(2))
        okHttpClientBuilder.c.add(ResponseInterceptor(0))
        okHttpClientBuilder.c.add(ResponseInterceptor(1))

        okHttpClientBuilder.a(6L)
        okHttpClientBuilder.d(6L)
        okHttpClientBuilder.y = v9.b_2.b(6L)

        // The finished client is built and registered, so Glide's network image loads go through
        // it.
        registry.l(l2.b_2(i0_2(okHttpClientBuilder)))
    }
}
