package app.download

/**
 * Template de segmentos de una representación.
 * [durationTicks] expresa la constante de `SegmentTemplate` en ticks de
 * [timescale]. [mpdDurationSec] es la duración declarada por el MPD completo
 * y sirve para acotar la expansión de segmentos cuando no hay un número
 * explícito de repeticiones.
 */
data class DashTemplate(
    val init: String?,
    val media: String?,
    val durationTicks: Long?,
    val timescale: Long,
    val startNumber: Long,
    val mpdDurationSec: Double,
) {
    /**
     * A timescale of zero or less stops tick-to-second conversion. Callers then fall back to 10 s
     * or build no segments.
     */
    override fun toString(): String =
        "DashTemplate(init=$init, media=$media, dur=$durationTicks, timescale=$timescale, " +
            "start=$startNumber, mpdDurationSec=$mpdDurationSec)"
}
