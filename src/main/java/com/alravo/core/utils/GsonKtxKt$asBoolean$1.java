package com.alravo.core.utils;

import a.gx0;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GsonKtxKt$asBoolean$1 extends Lambda implements Function0 {
    final gx0 $this_asBoolean;

    public GsonKtxKt$asBoolean$1(gx0 element) {
        this.$this_asBoolean = element;
        super(0);
    }

    @Override
    public final Boolean invoke() {
        gx0 element = this.$this_asBoolean;
        // A null element yields null instead of throwing, so a missing field reads as absent.
        if (element != null) {
            return element.b();
        }
        return null;
    }
}
