package progress

/**
 * The saved state of one title's playback that the VOD player resumes from: position and duration
 * in milliseconds and the chosen source, audio and subtitle indexes (-1 for none).
 */
data class PlaybackState(
    val positionMs: Long,
    val durationMs: Long,
    val sourceIndex: Int = -1,
    val audioIndex: Int = -1,
    val subtitleIndex: Int = -1,
)
