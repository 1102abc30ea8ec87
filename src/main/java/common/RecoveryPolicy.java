package common;

/** The recovery listener TurboProxyManager.setRecoveryCallback gives a running session, by kind. */
public final class RecoveryPolicy implements RecoveryListener {
    public final int kind;

    public RecoveryPolicy(int kind) {
        this.kind = kind;
    }
}
