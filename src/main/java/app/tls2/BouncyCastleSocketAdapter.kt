/*
 * Socket adapter for Bouncy Castle JSSE sockets, supported whenever BouncyCastlePlatform reports
 * support.
 */
package app.tls2

import app.tls.BouncyCastlePlatform
import app.tls.Platform
import javax.net.ssl.SSLSocket
import org.bouncycastle.jsse.BCSSLSocket

internal class BouncyCastleSocketAdapter() : SocketAdapter {

  override fun matchesSocket(sslSocket: SSLSocket): Boolean = false

  override fun isSupported(): Boolean = BouncyCastlePlatform.isSupported

  /**
   * The cast requires a BCSSLSocket, and any other socket throws ClassCastException. A null or
   * empty protocol becomes null.
   */
  override fun getSelectedProtocol(sslSocket: SSLSocket): String? = (sslSocket as BCSSLSocket)
    .applicationProtocol
    .takeIf { it != null && it != "" }

  override fun configureTlsExtensions(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>,
  ) {
    // ALPN names are set only on sockets that matchesSocket accepts, and the modified parameters
    // are assigned back to the socket.
    if (matchesSocket(sslSocket)) {
      val bcSocket = sslSocket as BCSSLSocket
      bcSocket.parameters = bcSocket.parameters.apply {
        applicationProtocols = Platform.alpnProtocolNames(protocols).toTypedArray()
      }
    }
  }

  companion object {
    val instance = FallbackSocketAdapterFactory()
  }
}
