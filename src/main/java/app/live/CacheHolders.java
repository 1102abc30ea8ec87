package app.live;

import app.download.ServiceFactory;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Each field wraps its own ServiceFactory in a Lazy, and the factories are created when the
 * class loads.
 */
public abstract class CacheHolders {
    public static final Lazy secondaryCache;
    public static final ApiInterceptor emptyValue = new ApiInterceptor(0);
    public static final Lazy primaryCache;

    static {
        ServiceFactory primaryFactory = new ServiceFactory(26);
        primaryCache = LazyKt.lazy(primaryFactory);
        ServiceFactory secondaryFactory = new ServiceFactory(27);
        secondaryCache = LazyKt.lazy(secondaryFactory);
    }
}
