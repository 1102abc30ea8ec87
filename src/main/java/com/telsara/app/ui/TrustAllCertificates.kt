/*
 * Implements X509TrustManager by handing every check to the platform's default trust manager,
 * which is built from the system trust store on first use. mode does not change the outcome, since
 * each branch makes the same call. Null chains become empty arrays and null entries are dropped
 * first, so the platform manager decides and throws CertificateException for any chain it rejects.
 */
package com.telsara.app.ui

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class TrustAllCertificates(private val mode: Int) : X509TrustManager {

    /**
     * Built lazily on first use; init with a null KeyStore makes the factory use the system
     * default store, and first() throws if it yields no X509 manager.
     */
    private val platformTrustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * Drops null entries, so [cert, null] becomes [cert], and a null chain becomes an empty array.
     */
    private fun toChain(chain: Array<X509Certificate?>?): Array<X509Certificate> =
        chain?.filterNotNull()?.toTypedArray() ?: arrayOf()

    override fun checkClientTrusted(chain: Array<X509Certificate?>?, authType: String?) {
        when (mode) {
            0, 1 -> platformTrustManager.checkClientTrusted(toChain(chain), authType)
            else -> platformTrustManager.checkClientTrusted(toChain(chain), authType)
        }
    }

    override fun checkServerTrusted(chain: Array<X509Certificate?>?, authType: String?) {
        when (mode) {
            0, 1 -> platformTrustManager.checkServerTrusted(toChain(chain), authType)
            else -> platformTrustManager.checkServerTrusted(toChain(chain), authType)
        }
    }

    /**
     * Copies the platform's accepted issuers into a nullable-typed array to match the overridden
     * signature.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate?> =
        arrayOf<X509Certificate?>(*platformTrustManager.acceptedIssuers)

    private fun ignoreServerChain(chain: Array<X509Certificate?>?, authType: String?) {}
    private fun ignoreServerChainSilently(chain: Array<X509Certificate?>?, authType: String?) {}
    private fun ignoreClientChain(chain: Array<X509Certificate?>?, authType: String?) {}
    private fun ignoreClientChainSilently(chain: Array<X509Certificate?>?, authType: String?) {}
}
