/*
 * Builds an OkHttpClient whose host-name lookups go through a CachingFallbackDns configured with
 * g10.a0, five DoH providers, the WIRE format and DnsConfig.defaultSet.
 */
package com.alravo.core.utils;

import a.g10;
import a.km;
import a.ya1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import okhttp3.OkHttpClient;

final class HttpClientBase$Companion$creator$1 extends Lambda implements Function0 {
    public static final HttpClientBase$Companion$creator$1 INSTANCE = new HttpClientBase$Companion$creator$1();

    public HttpClientBase$Companion$creator$1() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        ya1 companion = CachingFallbackDns.Companion;
        // Each invoke() makes its own CachingFallbackDns, so clients from separate calls share no
        // resolver state held by that object.
        CachingFallbackDns cachingFallbackDns = new CachingFallbackDns(new DnsConfig(g10.a0, km.L(new CachingFallbackDns$DoHProvider[]{CachingFallbackDns$DoHProvider.CLOUDFLARE, CachingFallbackDns$DoHProvider.ALIBABA, CachingFallbackDns$DoHProvider.QUAD9, CachingFallbackDns$DoHProvider.OPENDNS, CachingFallbackDns$DoHProvider.NEXTDNS}), CachingFallbackDns$DoHFormat.WIRE, 600L, 5L, DnsConfig.defaultSet, false));
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.dns(cachingFallbackDns);
        return new OkHttpClient(builder);
    }
}
