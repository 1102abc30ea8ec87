/*
 * Android TLS support: construction builds an ordered list of socket adapters that report
 * themselves supported. configureTls and selectProtocol each use the first adapter that matches
 * the socket and do nothing, or return null, when none matches. Chain cleaning prefers
 * X509TrustManagerExtensions and falls back to a root-index cleaner, and cleartext checks defer to
 * the system network security policy.
 */
package app.tls

import android.net.http.X509TrustManagerExtensions
import android.os.Build
import android.security.NetworkSecurityPolicy

import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

import adapters.Api29SocketAdapter
import adapters.ExtensionsCertificateChainCleaner
import adapters.FallbackSocketAdapter
import adapters.LazySocketAdapter
import adapters.ProviderSocketAdapter
import app.tls2.SocketAdapter
import adapters.StandardSocketAdapter
import certificates.RootIndexChainCleaner
import runtime.RuntimeEnv

internal class AndroidPlatform : Platform() {

    /**
     * Order matters, because the first adapter that matches a socket wins.
     */
    @JvmField
    val trustProviders = ArrayList<SocketAdapter>()

    companion object {
        // True only on Android API 29 (Q) or later.
        @JvmField
        val SUPPORTS_ALPN = RuntimeEnv.isAndroid() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    init {
        // The API 29 adapter is first when present, so it takes precedence over the lazily created
        // ones.
        val platforms = listOf<SocketAdapter?>(
            if (RuntimeEnv.isAndroid() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Api29SocketAdapter() else null,
            LazySocketAdapter(StandardSocketAdapter.FACTORY),
            LazySocketAdapter(ProviderSocketAdapter.FACTORY),
            LazySocketAdapter(FallbackSocketAdapter.FACTORY),
        )

        // Keep only the adapters that are present and supported
        for (platform in platforms) {
            if (platform == null) continue
            if (platform.isSupported()) trustProviders += platform
        }
    }

    override fun buildCertificateChainCleaner(trustManager: X509TrustManager): android.support.v4.media.session.g_2 {
        val extensions = try {
            // The platform constructor rejects some trust managers with IllegalArgumentException;
            // that case falls back to the root index.
            X509TrustManagerExtensions(trustManager)
        } catch (e: IllegalArgumentException) {
            null
        }
        val cleaner = if (extensions != null) ExtensionsCertificateChainCleaner(trustManager, extensions) else null

        return cleaner ?: RootIndexChainCleaner(buildTrustRootIndex(trustManager))
    }

    /**
     * Configure TLS extensions on [sslSocket] through the first adapter that accepts it.
     */
    override fun configureTls(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<@JvmSuppressWildcards String>,
    ) {
        val socketProvider = trustProviders.firstOrNull { it.matchesSocket(sslSocket) }
        socketProvider?.configureTlsExtensions(sslSocket, hostname, protocols)
    }

    override fun selectProtocol(sslSocket: SSLSocket): String? {
        val socketProvider = trustProviders.firstOrNull { it.matchesSocket(sslSocket) }
        return socketProvider?.getSelectedProtocol(sslSocket)
    }

    /**
     * Defers to the system policy for this host name.
     */
    override fun isCleartextTrafficPermitted(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }
}
