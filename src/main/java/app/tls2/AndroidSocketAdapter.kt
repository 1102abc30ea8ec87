/*
 * Adapts Android 10+ platform TLS sockets: it recognises them through SSLSockets, reads the
 * negotiated ALPN protocol, and writes the ALPN list into the socket parameters.
 */
package app.tls2

import android.net.ssl.SSLSockets
import android.os.Build
import androidx.media3.exoplayer.source.mediaparser.b_2
import app.tls.Platform
import java.io.IOException
import javax.net.ssl.SSLSocket

internal class AndroidSocketAdapter(
) : SocketAdapter {

  override fun matchesSocket(sslSocket: SSLSocket) = SSLSockets.isSupportedSocket(sslSocket)

  /** Requires Android 10 (API 29) or newer. */
  override fun isSupported(): Boolean = Platform.isAndroid && Build.VERSION.SDK_INT >= 29

  /**
   * Null and empty both mean nothing was negotiated and are reported as null.
   */
  override fun getSelectedProtocol(sslSocket: SSLSocket): String? = sslSocket.applicationProtocol
    .takeIf { it != null && it != "" }

  override fun configureTlsExtensions(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>,
  ) {
    try {
      b_2.u(sslSocket)

      // The parameters are read, changed, and then assigned back through the setter so that the
      // new ALPN list is applied to the socket.
      val sslParameters = sslSocket.sslParameters

      sslParameters.applicationProtocols = Platform.alpnProtocolNames(protocols).toTypedArray()

      sslSocket.sslParameters = sslParameters
    } catch (iae: IllegalArgumentException) {
      // An IllegalArgumentException from the platform surfaces as an IOException, keeping it as
      // the cause.
      throw IOException("Android internal error", iae)
    }
  }
}
