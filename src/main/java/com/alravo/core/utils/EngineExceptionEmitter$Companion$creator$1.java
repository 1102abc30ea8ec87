/*
 * Shared lambda used as a factory: every invoke() constructs a new ExceptionEmitter, so callers
 * wanting a single emitter must hold on to the result.
 */
package com.alravo.core.utils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EngineExceptionEmitter$Companion$creator$1 extends Lambda implements Function0 {
    public static final EngineExceptionEmitter$Companion$creator$1 INSTANCE = new EngineExceptionEmitter$Companion$creator$1();

    public EngineExceptionEmitter$Companion$creator$1() {
        super(0);
    }

    @Override
    public final ExceptionEmitter invoke() {
        return new ExceptionEmitter();
    }
}
