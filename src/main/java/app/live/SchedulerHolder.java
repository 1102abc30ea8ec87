package app.live;

import app.download.ServiceFactory;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Holds one shared Lazy built from the ServiceFactory with id 28.
 */
public abstract class SchedulerHolder {
    public static final Lazy scheduler;

    static {
        ServiceFactory factory = new ServiceFactory(28);
        scheduler = LazyKt.lazy(factory);
    }
}
