/*
 * Deferred Long read of a captured Gson element, giving null for a null reference rather than
 * throwing.
 */
package com.alravo.core.utils;

import com.google.gson.JsonElement;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GsonKtxKt$asLong$1 extends Lambda implements Function0 {
    final JsonElement $this_asLong;

    public GsonKtxKt$asLong$1(JsonElement element) {
        super(0);
        this.$this_asLong = element;
    }

    @Override
    public final Long invoke() {
        JsonElement element = this.$this_asLong;
        if (element != null) {
            // The JSON number 3000000000 fits here though it exceeds int range; the string "3e9"
            // makes Gson throw NumberFormatException.
            return element.getAsLong();
        }
        return null;
    }
}
