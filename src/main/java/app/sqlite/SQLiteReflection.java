package app.sqlite;

import app.download.ServiceFactory;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * The hidden SQLiteDatabase.getThreadSession method, looked up by reflection once, on first use
 * (ServiceFactory type 8); it holds null when the lookup fails.
 */
public final class SQLiteReflection {
    public static final Lazy threadSessionMethod = LazyKt.lazy(new ServiceFactory(8));

    private SQLiteReflection() {
    }
}
