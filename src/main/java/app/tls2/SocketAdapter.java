/*
 * Contract for TLS socket helpers: a socket match test, a selected-protocol query, a step that
 * configures TLS extensions from a string and a list, and a support check.
 */
package app.tls2;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLSocket;

public interface SocketAdapter {
    public boolean matchesSocket(SSLSocket sSLSocket);

    public String getSelectedProtocol(SSLSocket sSLSocket) throws NoSuchMethodException;

    public void configureTlsExtensions(SSLSocket sSLSocket, String string, List list) throws IOException, NoSuchMethodException;

    public boolean isSupported();
}
