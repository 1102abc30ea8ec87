package app.live;

import app.download.ServiceFactory;

import app.lazy.LazyValue2;

/**
 * Each field wraps its own ServiceFactory in a LazyValue2, and the factories are created when the
 * class loads.
 */
public abstract class CacheHolders {
    public static final LazyValue2 secondaryCache;
    public static final ApiInterceptor emptyValue = new ApiInterceptor(0);
    public static final LazyValue2 primaryCache;

    static {
        ServiceFactory primaryFactory = new ServiceFactory(26);
        primaryCache = new LazyValue2(primaryFactory);
        ServiceFactory secondaryFactory = new ServiceFactory(27);
        secondaryCache = new LazyValue2(secondaryFactory);
    }
}
