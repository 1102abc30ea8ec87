/*
 * Deferred Boolean read of a captured Gson element; a null reference yields null instead of an
 * exception.
 */
package com.alravo.core.utils;

import com.google.gson.JsonElement;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GsonKtxKt$asBoolean$1 extends Lambda implements Function0 {
    final JsonElement $this_asBoolean;

    public GsonKtxKt$asBoolean$1(JsonElement element) {
        super(0);
        this.$this_asBoolean = element;
    }

    @Override
    public final Boolean invoke() {
        JsonElement element = this.$this_asBoolean;
        if (element != null) {
            // Gson parses strings case-insensitively, so "TRUE" gives true, while the JSON number
            // 1 gives false.
            return element.getAsBoolean();
        }
        return null;
    }
}
