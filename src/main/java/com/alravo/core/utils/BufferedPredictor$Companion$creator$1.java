/*
 * Shared lambda used as a factory: each invoke() builds a new Predictor, and nothing is cached
 * here, so callers needing one instance must keep the result.
 */
package com.alravo.core.utils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BufferedPredictor$Companion$creator$1 extends Lambda implements Function0 {
    public static final BufferedPredictor$Companion$creator$1 INSTANCE = new BufferedPredictor$Companion$creator$1();

    public BufferedPredictor$Companion$creator$1() {
        super(0);
    }

    @Override
    public final Predictor invoke() {
        return new Predictor();
    }
}
