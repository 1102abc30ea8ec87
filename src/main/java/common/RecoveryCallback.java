package common;

/** What TurboProxyManager keeps per turbo stream for recovering its playback. */
public interface RecoveryCallback {
}
