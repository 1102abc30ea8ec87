package app.tls2;

import javax.net.ssl.SSLSocket;

import app.platform.BouncyCastleSupport;

public final class FallbackSocketAdapterFactory implements SocketAdapterFactory {
    @Override
    public final boolean matches(SSLSocket sslSocket) {
        // The support flag is read, but this factory never matches
        boolean supported = BouncyCastleSupport.supported;
        return false;
    }

    /**
     * Since matches always returns false, this is reached only when a caller skips matches.
     */
    @Override
    public final SocketAdapter create(SSLSocket sslSocket) {
        return new BouncyCastleSocketAdapter();
    }
}
