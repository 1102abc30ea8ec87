/*
 * Bridges a two-argument callback to a coroutine. When called with a result list and a string, it
 * resumes the held continuation with the list and returns Unit; the string is not used.
 */
package com.telsara.app.ui.home;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ContinuationResumer implements Function2 {
    public final kotlin.coroutines.Continuation continuation;

    public ContinuationResumer(kotlin.coroutines.Continuation continuation) {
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
