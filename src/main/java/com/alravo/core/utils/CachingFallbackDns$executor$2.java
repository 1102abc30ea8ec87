/*
 * Supplies a cached thread pool, which makes threads on demand and reuses idle ones, built with a
 * DaemonThreadFactory; createDaemonThread makes daemon threads named DoH-Resolver.
 */
package com.alravo.core.utils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CachingFallbackDns$executor$2 extends Lambda implements Function0 {
    public static final CachingFallbackDns$executor$2 INSTANCE = new CachingFallbackDns$executor$2();

    public CachingFallbackDns$executor$2() {
        super(0);
    }

    @Override
    public final ExecutorService invoke() {
        return Executors.newCachedThreadPool(new DaemonThreadFactory());
    }

    // Resolver threads must not keep the process alive
    public static final Thread createDaemonThread(Runnable runnable) {
        // Every thread gets this one name, so a thread dump can't tell them apart by name.
        Thread thread = new Thread(runnable, "DoH-Resolver");
        thread.setDaemon(true);
        return thread;
    }
}
