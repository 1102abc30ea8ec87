/*
 * Matches sockets whose class lies in the Play services Conscrypt package and builds a reflective
 * adapter over their OpenSSLSocketImpl ancestor.
 */
package app.tls2;

import javax.net.ssl.SSLSocket;

import app.text.PrefixUtils;

public final class PlayServicesConscryptAdapter implements SocketAdapterFactory {
    @Override
    public final boolean matches(SSLSocket socket) {
        return PrefixUtils.startsWith(socket.getClass().getName(), "com.google.android.gms.org.conscrypt.", false);
    }

    @Override
    public final SocketAdapter create(SSLSocket socket) throws NoSuchMethodException {
        Class<?> cls = socket.getClass();
        Class<?> superclass = cls;
        // Walks up by simple name, so a class two levels below OpenSSLSocketImpl is matched in two
        // steps; reaching the top of the hierarchy throws AssertionError.
        while (!superclass.getSimpleName().equals("OpenSSLSocketImpl")) {
            superclass = superclass.getSuperclass();
            if (superclass == null) {
                throw new AssertionError("No OpenSSLSocketImpl superclass of socket of type " + cls);
            }
        }
        return new ReflectiveSocketAdapter(superclass);
    }
}
