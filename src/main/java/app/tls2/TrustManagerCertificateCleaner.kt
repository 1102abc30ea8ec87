/*
 * Checks a server certificate chain for a hostname through Android's X509TrustManagerExtensions
 * and returns the chain that the check produces. A CertificateException from the check becomes an
 * SSLPeerUnverifiedException.
 */
package app.tls2

import android.net.http.X509TrustManagerExtensions
import android.support.v4.media.session.g_2
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

internal class TrustManagerCertificateCleaner(
    private val trustManager: X509TrustManager,
    private val trustManagerExtensions: X509TrustManagerExtensions,
) : g_2() {
    @Suppress("UNCHECKED_CAST")
    override fun h(
        hostname: String,
        chain: List<Certificate?>,
    ): List<Certificate?> =
        try {
            // The unchecked cast requires every element to be a non-null X509Certificate, and the
            // auth type passed is always "RSA".
            trustManagerExtensions.checkServerTrusted(
                (chain as List<X509Certificate>).toTypedArray(),
                "RSA",
                hostname,
            )
        } catch (ce: CertificateException) {
            // The original CertificateException is kept as the cause.
            throw SSLPeerUnverifiedException(ce.message).apply { initCause(ce) }
        }

    /**
     * Two instances are equal only when they wrap the same trust manager instance, and
     * identityHashCode follows that same rule.
     */
    override fun equals(other: Any?): Boolean = other is TrustManagerCertificateCleaner && other.trustManager === this.trustManager

    override fun hashCode(): Int = System.identityHashCode(trustManager)
}
