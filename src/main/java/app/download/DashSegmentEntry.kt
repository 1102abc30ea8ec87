package app.download

/**
 * Entry de `<S>`: t = tiempo de inicio, d = duration en ticks de `timescale`, r = repetitions
 * ADICIONALES (-1 = hasta el final).
 */
data class DashSegmentEntry(
    val startTime: Long?,
    val duration: Long,
    val repeatCount: Long?,
) {
    /**
     * rawR shows r as stored, before it is turned into a segment count.
     */
    override fun toString(): String = "DashS(t=$startTime, d=$duration, rawR=$repeatCount)"
}
