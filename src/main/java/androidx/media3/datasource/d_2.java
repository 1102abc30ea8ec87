/*
 * Wraps one of four static calls as a Callable so it can be handed to an executor and run later.
 * The kind number given at construction picks the call. Target and argument are stored untyped and
 * cast inside call, so they must match the types the chosen case expects, or call throws
 * ClassCastException.
 */
package androidx.media3.datasource;

import android.net.Uri;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;

import java.util.concurrent.Callable;

public final class d_2 implements Callable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public d_2(int i, Object obj, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                return DataSourceBitmapLoader.a((DataSourceBitmapLoader) this.target, (byte[]) this.argument);
            case 1:
                return DataSourceBitmapLoader.c((DataSourceBitmapLoader) this.target, (Uri) this.argument);
            case 2:
                return FirebaseRemoteConfig.a((FirebaseRemoteConfig) this.target, (FirebaseRemoteConfigSettings) this.argument);
            // Any kind other than 0, 1 or 2 falls through to the config cache call.
            default:
                return ConfigCacheClient.b((ConfigCacheClient) this.target, (ConfigContainer) this.argument);
        }
    }
}
