/*
 * Deferred String read of a captured Gson element, giving null for a null reference rather than
 * throwing.
 */
package com.alravo.core.utils;

import com.google.gson.JsonElement;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GsonKtxKt$asString$1 extends Lambda implements Function0 {
    final JsonElement $this_asString;

    public GsonKtxKt$asString$1(JsonElement element) {
        super(0);
        this.$this_asString = element;
    }

    @Override
    public final String invoke() {
        JsonElement element = this.$this_asString;
        if (element != null) {
            // A JSON number or boolean comes back as its text, so 5 gives "5"; a JSON object makes
            // Gson throw.
            return element.getAsString();
        }
        return null;
    }
}
