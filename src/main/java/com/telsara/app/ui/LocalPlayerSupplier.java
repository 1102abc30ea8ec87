/*
 * Zero-argument function that returns an untyped Object callers must cast. For type 0 it returns
 * LocalPlayerActivity.hasLeanbackFeature for the activity, and for any other type the
 * resolveAudioManager result.
 */
package com.telsara.app.ui;

public final class LocalPlayerSupplier implements kotlin.jvm.functions.Function0 {
    public final int type;

    public final LocalPlayerActivity activity;

    public LocalPlayerSupplier(LocalPlayerActivity localPlayerActivity, int type) {
        this.type = type;
        activity = localPlayerActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                return LocalPlayerActivity.hasLeanbackFeature(activity);
            default:
                return LocalPlayerActivity.resolveAudioManager(activity);
        }
    }
}
