/*
 * Socket adapter for Conscrypt sockets, supported when ConscryptPlatform reports it. Every socket
 * operation first checks Conscrypt.isConscrypt, so other socket types get a null protocol and no
 * configuration.
 */
package app.tls2

import app.tls.ConscryptPlatform
import app.tls.Platform
import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt

internal class ConscryptSocketAdapter() : SocketAdapter {

  override fun matchesSocket(sslSocket: SSLSocket): Boolean = Conscrypt.isConscrypt(sslSocket)

  override fun isSupported(): Boolean = ConscryptPlatform.isSupported

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? = when {
    // A non-Conscrypt socket reports no protocol instead of failing.
    matchesSocket(sslSocket) -> Conscrypt.getApplicationProtocol(sslSocket)
    else -> null
  }

  /** Enables session tickets and sets the ALPN protocols. */
  override fun configureTlsExtensions(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>,
  ) {
    // Sockets of other providers are left untouched.
    if (matchesSocket(sslSocket)) {
      Conscrypt.setUseSessionTickets(sslSocket, true)
      Conscrypt.setApplicationProtocols(
        sslSocket,
        Platform.alpnProtocolNames(protocols).toTypedArray(),
      )
    }
  }

  companion object {
    val instance = ConscryptSocketAdapterFactory()
  }
}
