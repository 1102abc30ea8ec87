/*
 * Hands the media source factory one prebuilt DefaultDrmSessionManager for every MediaItem,
 * whatever DRM settings the item itself carries.
 */
package app.channels

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider

class FixedDrmSessionProvider(
    val drmSessionManager: DefaultDrmSessionManager,
    val variant: Int
) : DrmSessionManagerProvider {
    override fun get(mediaItem: MediaItem): DrmSessionManager = drmSessionManager
}
