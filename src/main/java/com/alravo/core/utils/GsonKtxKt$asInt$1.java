package com.alravo.core.utils;

import a.gx0;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GsonKtxKt$asInt$1 extends Lambda implements Function0 {
    final gx0 $this_asInt;

    public GsonKtxKt$asInt$1(gx0 element) {
        this.$this_asInt = element;
        super(0);
    }

    @Override
    public final Integer invoke() {
        gx0 element = this.$this_asInt;
        // A null element gives a null Integer rather than zero or an exception.
        if (element != null) {
            return element.d();
        }
        return null;
    }
}
