/*
 * A reflective adapter for the given socket class that adds nothing of its own.
 */
package app.tls2;

public final class OpenSSLSocketAdapter extends ReflectiveSocketAdapter {
    public OpenSSLSocketAdapter(Class<?> sslSocketClass) throws NoSuchMethodException {
        super(sslSocketClass);
    }
}
