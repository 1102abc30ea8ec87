/*
 * Holds one shared lazy wrapper around the type 0 OkHttpClient factory.
 */
package app.download;

import app.lang.LazyValue2;

public abstract class ServiceLocator {
    public static final LazyValue2 services = new LazyValue2(new ServiceFactory(0));
}
