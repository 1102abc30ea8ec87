/*
 * Builds the OkHttpClient for DNS-over-HTTPS requests made for its CachingFallbackDns owner,
 * passing g10.a0 to dns() and handing config.timeoutSeconds, read when invoke() runs, with
 * TimeUnit.SECONDS to three builder settings.
 */
package com.alravo.core.utils;

import a.g10;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

import java.util.concurrent.TimeUnit;

final class CachingFallbackDns$dohClient$2 extends Lambda implements Function0 {
    final CachingFallbackDns this$0;

    public CachingFallbackDns$dohClient$2(CachingFallbackDns cachingFallbackDns) {
        super(0);
        this.this$0 = cachingFallbackDns;
    }

    @Override
    public final OkHttpClient invoke() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.dns(g10.a0);
        long timeout = this.this$0.config.timeoutSeconds;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.a(timeout, timeUnit);
        builder.d(this.this$0.config.timeoutSeconds, timeUnit);
        Intrinsics.checkNotNullParameter(timeUnit, "unit");
        // checkDuration converts seconds to milliseconds, so 5 becomes 5000, and throws
        // IllegalArgumentException for a negative value.
        builder.A = Util.checkDuration("timeout", this.this$0.config.timeoutSeconds, timeUnit);
        return new OkHttpClient(builder);
    }
}
