/*
 * Deferred Integer read of a captured Gson element, giving null for a null reference rather than
 * throwing.
 */
package com.alravo.core.utils;

import com.google.gson.JsonElement;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GsonKtxKt$asInt$1 extends Lambda implements Function0 {
    final JsonElement $this_asInt;

    public GsonKtxKt$asInt$1(JsonElement element) {
        super(0);
        this.$this_asInt = element;
    }

    @Override
    public final Integer invoke() {
        JsonElement element = this.$this_asInt;
        if (element != null) {
            // The JSON number 12.7 comes back as 12, while the string "12.7" makes Gson throw
            // NumberFormatException.
            return element.getAsInt();
        }
        return null;
    }
}
