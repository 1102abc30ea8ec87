package app.download

/**
 * Value equality covers uri, range and sequence together.
 */
data class HlsSegment(
    val uri: String,
    val range: String?,
    // Número de secuencia del segmento en la playlist.
    val sequence: Int,
)
