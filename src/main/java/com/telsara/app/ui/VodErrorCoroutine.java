package com.telsara.app.ui;

import kotlinx.coroutines.CoroutineScope;

import a9.j_2;
import i9.p_2;
import t8.l_2;
import y8.d_2;
import z8.a_2;

/**
 * Each mode shows one fixed error on the activity: 0 for no episodes, 1 for an empty episode list,
 * and any other value for a missing downloaded file.
 */
public final class VodErrorCoroutine extends j_2 implements p_2 {
    public final int mode;
    public final VodPlayerActivity activity;

    public VodErrorCoroutine(VodPlayerActivity activity, d_2 continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final d_2 create(Object obj, d_2 completion) {
        // A mode above 2 is copied as 2, which shows the same message as the default branch.
        switch (mode) {
            case 0: {
                return new VodErrorCoroutine(activity, completion, 0);
            }
            case 1: {
                return new VodErrorCoroutine(activity, completion, 1);
            }
            default: {
                return new VodErrorCoroutine(activity, completion, 2);
            }
        }
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int mode = this.mode;
        CoroutineScope scope = (CoroutineScope) p1;
        d_2 continuation = (d_2) p2;
        // The body runs at once on a fresh instance, and invoke always returns unit.
        switch (mode) {
            case 0: {
                VodErrorCoroutine coroutine = (VodErrorCoroutine) create(scope, continuation);
                l_2 u = l_2.a;
                coroutine.invokeSuspend(u);
                return u;
            }
            case 1: {
                VodErrorCoroutine coroutine = (VodErrorCoroutine) create(scope, continuation);
                l_2 u = l_2.a;
                coroutine.invokeSuspend(u);
                return u;
            }
            default: {
                VodErrorCoroutine coroutine = (VodErrorCoroutine) create(scope, continuation);
                l_2 u = l_2.a;
                coroutine.invokeSuspend(u);
                return u;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int mode = this.mode;
        l_2 unit = l_2.a;
        VodPlayerActivity vodActivity = this.activity;

        switch (mode) {
            case 0: {
                a_2 singletons = a_2.COROUTINE_SUSPENDED;
                androidx.leanback.transition.e_2.v(obj);
                VodPlayerActivity.Companion companion = VodPlayerActivity.Companion;
                vodActivity.showError("No episodes found");
                return unit;
            }
            case 1: {
                a_2 singletons = a_2.COROUTINE_SUSPENDED;
                androidx.leanback.transition.e_2.v(obj);
                VodPlayerActivity.Companion companion = VodPlayerActivity.Companion;
                vodActivity.showError("Episode list is empty");
                return unit;
            }
            default: {
                a_2 singletons = a_2.COROUTINE_SUSPENDED;
                androidx.leanback.transition.e_2.v(obj);
                VodPlayerActivity.Companion companion = VodPlayerActivity.Companion;
                vodActivity.showError("Downloaded file not found");
                return unit;
            }
        }
    }
}
