/*
 * Listens to a media3 Player and calls LivePlayerManager.syncExternalAudio each time playback
 * becomes ready.
 */
package app.channels;

import androidx.media3.common.Player;

public final class PlayerEventForwarder implements Player.Listener {
    @Override
    public final void onPlaybackStateChanged(int i) {
        // 3: the player is ready
        if (i == 3) {
            LivePlayerManager.syncExternalAudio();
        }
    }
}
