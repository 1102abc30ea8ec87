/*
 * Picks the Conscrypt adapter for Conscrypt sockets, but only while Conscrypt support is flagged.
 */
package app.tls2;

import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;

import app.platform.ConscryptSupport;

public final class ConscryptSocketAdapterFactory implements SocketAdapterFactory {
    @Override
    public final boolean matches(SSLSocket socket) {
        // && checks the flag first, so Conscrypt.isConscrypt is not called when the flag is false.
        return ConscryptSupport.supported && Conscrypt.isConscrypt(socket);
    }

    @Override
    public final SocketAdapter create(SSLSocket sslSocket) {
        return new ConscryptSocketAdapter();
    }
}
