/*
 * Shows one of three fixed error messages on VodPlayerActivity, chosen by mode: 0 when no episodes
 * were found, 1 for an empty episode list, any other value for a missing downloaded file. create
 * builds a copy bound to the given continuation, and invoke runs that copy's invokeSuspend at
 * once. invokeSuspend never suspends, so the whole call completes synchronously and returns Unit.
 */
package com.telsara.app.ui;

import kotlinx.coroutines.CoroutineScope;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class VodErrorCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * create maps any value other than 0 or 1 to 2, and all of them select the same message.
     */
    public final int mode;
    public final VodPlayerActivity activity;

    public VodErrorCoroutine(VodPlayerActivity activity, Continuation continuation, int mode) {
        // Arity 2 covers the CoroutineScope receiver and the continuation of Function2.
        super(2, continuation);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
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
        Continuation continuation = (Continuation) p2;
        switch (mode) {
            case 0: {
                // The copy's return value is dropped; Unit is returned because the body finishes
                // without suspending.
                VodErrorCoroutine coroutine = (VodErrorCoroutine) create(scope, continuation);
                Unit u = Unit.INSTANCE;
                coroutine.invokeSuspend(u);
                return u;
            }
            case 1: {
                VodErrorCoroutine coroutine = (VodErrorCoroutine) create(scope, continuation);
                Unit u = Unit.INSTANCE;
                coroutine.invokeSuspend(u);
                return u;
            }
            default: {
                VodErrorCoroutine coroutine = (VodErrorCoroutine) create(scope, continuation);
                Unit u = Unit.INSTANCE;
                coroutine.invokeSuspend(u);
                return u;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        VodPlayerActivity vodActivity = this.activity;

        switch (mode) {
            case 0: {
                CoroutineSingletons singletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                // A failure Result passed on resume is rethrown before any message is shown.
                ResultKt.throwOnFailure(obj);
                VodPlayerActivity.Companion companion = VodPlayerActivity.Companion;
                // Only showError is called here; no other activity state changes.
                vodActivity.showError("No episodes found");
                return unit;
            }
            case 1: {
                CoroutineSingletons singletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                VodPlayerActivity.Companion companion = VodPlayerActivity.Companion;
                vodActivity.showError("Episode list is empty");
                return unit;
            }
            default: {
                CoroutineSingletons singletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                VodPlayerActivity.Companion companion = VodPlayerActivity.Companion;
                vodActivity.showError("Downloaded file not found");
                return unit;
            }
        }
    }
}
