package common;

/** The two recovery actions a player hands TurboPlayerHelper.setRecoveryCallback: primary, then fallback. */
public final class RecoveryCallbackPair implements RecoveryCallback {
    public final Runnable primary;
    public final Runnable fallback;

    public RecoveryCallbackPair(Runnable primary, Runnable fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }
}
