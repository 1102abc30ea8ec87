/*
 * Wraps a SocketAdapterFactory and creates the real adapter the first time a matching socket
 * arrives. It then forwards protocol reads and TLS configuration to that adapter.
 */
package app.tls2

import javax.net.ssl.SSLSocket

/**
 * Picks the [SocketAdapter] for a socket lazily through [factory] and delegates to it.
 */
class DelegatingSocketAdapter(
    private val factory: SocketAdapterFactory,
) : SocketAdapter {
    /**
     * Once set, this adapter is reused for every later socket, including sockets the factory would
     * not match.
     */
    private var delegate: SocketAdapter? = null

    override fun matchesSocket(sslSocket: SSLSocket): Boolean = factory.matches(sslSocket)

    override fun isSupported(): Boolean = true

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? = findDelegate(sslSocket)?.getSelectedProtocol(sslSocket)

    /**
     * With no delegate yet and a non-matching socket, configuration is skipped.
     */
    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>,
    ) = findDelegate(sslSocket)?.configureTlsExtensions(
        sslSocket,
        hostname,
        protocols,
    ) ?: Unit

    /**
     * Synchronized so that concurrent first calls create only one delegate.
     */
    @Synchronized
    fun findDelegate(sslSocket: SSLSocket): SocketAdapter? {
        if (delegate == null && factory.matches(sslSocket)) {
            delegate = factory.create(sslSocket)
        }

        return delegate
    }
}
