/*
 * Keeps the suspended state of DirectMovieBoxProvider.getMainPage between resumptions. The I$ and
 * L$ fields hold saved locals, label marks the resume point and result holds the value delivered
 * on resume.
 */
package com.telsara.app.providers;

import continuation.Continuation;
import coroutines.Continuation2;
import coroutines.DebugMetadata;

@DebugMetadata(c = "com.telsara.app.providers.DirectMovieBoxProvider", f = "DirectMovieBoxProvider.kt", l = {751, 1544}, m = "getMainPage")
final class DirectMovieBoxProvider$getMainPage$1 extends Continuation2 {
    int I$0;
    Object L$0;
    Object L$1;
    Object L$2;
    Object L$3;
    Object L$4;
    Object L$5;

    Object result;
    int label;
    final DirectMovieBoxProvider provider;

    public DirectMovieBoxProvider$getMainPage$1(DirectMovieBoxProvider provider, Continuation $completion) {
        super($completion);
        this.provider = provider;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // The sign bit marks this call as a resume, so 0 and null are placeholders and the real
        // state comes from the saved fields.
        label |= Integer.MIN_VALUE;
        return provider.getMainPage(0, null, this);
    }
}
