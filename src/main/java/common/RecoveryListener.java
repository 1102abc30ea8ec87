package common;

/** The listener a TurboSession holds for its reconnects (TurboSession.setRecoveryListener). */
public interface RecoveryListener {
}
