/*
 * Holds process-wide token state in static volatile fields, so a write on one thread is seen by
 * readers on others. Each of the two tokens is paired with a long time field, and the companion
 * instance is created once at class load.
 */
package app.live;

import com.telsara.app.api.LiveInterceptor$Companion;

import app.network.BaseInterceptor;

public abstract class LiveInterceptorState implements BaseInterceptor {
    public static volatile String cachedToken;
    public static volatile long secondaryTokenTime;
    public static final LiveInterceptor$Companion Companion;
    public static volatile long cachedTokenTime;
    public static volatile String secondaryToken;

    static {
        LiveInterceptor$Companion companion = new LiveInterceptor$Companion(null);
        Companion = companion;
    }
}
