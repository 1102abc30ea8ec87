package com.alravo.core.utils;

import a.gx0;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GsonKtxKt$asString$1 extends Lambda implements Function0 {
    final gx0 $this_asString;

    public GsonKtxKt$asString$1(gx0 element) {
        this.$this_asString = element;
        super(0);
    }

    @Override
    public final String invoke() {
        gx0 element = this.$this_asString;
        // A null element gives null rather than an empty string or an exception.
        if (element != null) {
            return element.h();
        }
        return null;
    }
}
