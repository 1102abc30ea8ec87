/*
 * Maps one item string to its entry in DecodeTables.replacements, returning the item itself when
 * there is no entry, so unknown items pass through unchanged.
 */
package com.alravo.core.utils.decompact;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DecompactKt$decompactCond$1 extends Lambda implements Function1 {
    public static final DecompactKt$decompactCond$1 INSTANCE = new DecompactKt$decompactCond$1();

    public DecompactKt$decompactCond$1() {
        super(1);
    }

    public final CharSequence invoke(String str) {
        Intrinsics.checkNotNullParameter(str, "item");
        String str2 = (String) DecodeTables.replacements.get(str);
        return str2 != null ? str2 : str;
    }

    @Override
    public Object invoke(Object obj) {
        // Generic entry point: the argument is cast to String, so any other type throws
        // ClassCastException.
        return invoke((String) obj);
    }
}
