package app.live;

import app.download.ServiceFactory;

import app.lazy.LazyValue2;

/**
 * Holds one shared LazyValue2 built from the ServiceFactory with id 28.
 */
public abstract class SchedulerHolder {
    public static final LazyValue2 scheduler;

    static {
        ServiceFactory factory = new ServiceFactory(28);
        scheduler = new LazyValue2(factory);
    }
}
