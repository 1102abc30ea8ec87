package com.alravo.core.utils;

import a.gx0;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GsonKtxKt$asLong$1 extends Lambda implements Function0 {
    final gx0 $this_asLong;

    public GsonKtxKt$asLong$1(gx0 element) {
        this.$this_asLong = element;
        super(0);
    }

    @Override
    public final Long invoke() {
        gx0 element = this.$this_asLong;
        // A null element gives a null Long rather than zero or an exception.
        if (element != null) {
            return element.g();
        }
        return null;
    }
}
