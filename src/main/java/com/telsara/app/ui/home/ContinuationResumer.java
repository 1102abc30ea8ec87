package com.telsara.app.ui.home;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Resumes the continuation with the first argument's list; the second argument must be a String or
 * the cast throws.
 */
public final class ContinuationResumer implements Function2 {
    public final y8.k_2 continuation;

    public ContinuationResumer(y8.k_2 continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        List list = (List) obj;
        String str = (String) obj2;
        this.continuation.resumeWith(list);
        return Unit.INSTANCE;
    }
}
