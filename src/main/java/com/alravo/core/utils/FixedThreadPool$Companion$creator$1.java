/*
 * Shared lambda used as a factory: each invoke() constructs a new FixedThreadPoolImpl, with no
 * caching here, so callers must keep the result to reuse it.
 */
package com.alravo.core.utils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FixedThreadPool$Companion$creator$1 extends Lambda implements Function0 {
    public static final FixedThreadPool$Companion$creator$1 INSTANCE = new FixedThreadPool$Companion$creator$1();

    public FixedThreadPool$Companion$creator$1() {
        super(0);
    }

    @Override
    public final FixedThreadPoolImpl invoke() {
        return new FixedThreadPoolImpl();
    }
}
