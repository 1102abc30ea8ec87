/*
 * Replaces a match result with mapped text: the value of c() on the result, cast to d71, is looked
 * up in DecodeTables.mediaReplacements and returned unchanged if absent.
 */
package com.alravo.core.utils.decompact;

import a.b71;
import a.d71;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DecompactKt$mediaDecode$1 extends Lambda implements Function1 {
    public static final DecompactKt$mediaDecode$1 INSTANCE = new DecompactKt$mediaDecode$1();

    public DecompactKt$mediaDecode$1() {
        super(1);
    }

    public final CharSequence invoke(b71 matchResult) {
        Intrinsics.checkNotNullParameter(matchResult, "matchResult");
        // The cast to d71 throws ClassCastException for any other b71 implementation.
        String str = (String) DecodeTables.mediaReplacements.get(((d71) matchResult).c());
        return str != null ? str : ((d71) matchResult).c();
    }

    @Override
    public Object invoke(Object obj) {
        return invoke((b71) obj);
    }
}
