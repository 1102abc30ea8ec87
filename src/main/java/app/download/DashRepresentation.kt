/*
 * Describes one DASH representation from an MPD and turns it into absolute URLs for its init
 * segment and media segments. Both URL methods first resolve baseUrl against the MPD URL, or use
 * the MPD URL itself when baseUrl is blank. They then resolve each relative path against that base
 * through StreamDownloader.resolveUrl. Media URLs come from segUrls when that list is not empty,
 * otherwise from the template, either expanded through timelines or counted from a fixed duration.
 * baseUrl, segUrls and timelines are lateinit, and reading one that was never assigned throws
 * UninitializedPropertyAccessException; equals, hashCode and toString read all three.
 */
package app.download

/** Representación DASH con los datos necesarios para resolver sus URL de init y de segmentos. */
class DashRepresentation {
    var mimeType: String? = null
    var height: Int = 0
    var bandwidth: Int = 0
    var id: String? = null
    lateinit var baseUrl: String
    var initSource: String? = null
    var template: DashTemplate? = null
    lateinit var segUrls: List<String>
    lateinit var timelines: List<DashSegmentEntry>
    var protectedContent: Boolean = false

    /**
     * Resuelve la URL absoluta de init contra [mpdUrl] y [baseUrl]. Null si no hay plantilla ni fuente de init.
     */
    fun resolveInitUrl(mpdUrl: String): String? {
        // The template's init path wins over initSource, and when both are null the result is
        // null.
        val initTemplate = this.template?.init ?: this.initSource ?: return null
        val repId = this.id
        // Only $RepresentationID$ is expanded, and a null id leaves that placeholder literally in
        // the URL.
        val initExpanded =
            if (repId != null) initTemplate.replace("\$RepresentationID\$", repId) else initTemplate
        val repBase =
            if (!this.baseUrl.isBlank()) StreamDownloader.resolveUrl(mpdUrl, this.baseUrl) else mpdUrl
        return StreamDownloader.resolveUrl(repBase, initExpanded)
    }

    /**
     * Genera las URL absolutas de los segmentos de media, cada una con su duración en segundos,
     * resolviéndolas contra [baseUrl].
     */
    fun buildSegmentUrls(mpdUrl: String): List<Pair<String, Double>> {
        val repBase =
            if (!this.baseUrl.isBlank()) StreamDownloader.resolveUrl(mpdUrl, this.baseUrl) else mpdUrl
        val template = this.template
        return when {
            // An explicit list wins over any template, and every URL gets one shared duration:
            // durationTicks / timescale when both are usable, for example 180000 / 90000 = 2.0 s,
            // otherwise 10 s.
            this.segUrls.isNotEmpty() -> {
                val dur = template?.let {
                    if (it.durationTicks != null && it.timescale > 0) {
                        it.durationTicks.toDouble() / it.timescale
                    } else {
                        10.0
                    }
                } ?: 10.0
                this.segUrls.map { Pair(StreamDownloader.resolveUrl(repBase, it), dur) }
            }
            template == null -> emptyList()
            else -> {
                // A template without a media pattern yields no segments.
                val media = template.media ?: return emptyList()
                val repId = this.id
                val mediaTemplate =
                    if (repId != null) media.replace("\$RepresentationID\$", repId) else media
                val result = mutableListOf<Pair<String, Double>>()
                // number carries across all timeline entries and grows by each entry's
                // repetitions, so $Number$ keeps counting from startNumber with no gaps.
                var number = template.startNumber
                if (this.timelines.isNotEmpty()) {
                    // time is in timescale ticks. It starts at 0, any entry with an explicit t
                    // resets it, and otherwise it continues from the end of the previous segment.
                    var time = 0L
                    for (entry in this.timelines) {
                        val explicitTime = entry.startTime
                        val repeatCount = entry.repeatCount
                        val d = entry.duration
                        if (explicitTime != null) time = explicitTime
                        // r = -1: se repite hasta cubrir la duración declarada por el MPD
                        val repetitions =
                            if (repeatCount == null) 1L
                            else if (repeatCount == -1L) {
                                // For r = -1 the count is the ceiling of the ticks left until the
                                // MPD end divided by d. For example, mpdDurationSec 10, timescale
                                // 1000, time 4000 and d 2000 give remaining 6000 and (6000 + 1999)
                                // / 2000 = 3. Without positive values, or once time has passed the
                                // end, the entry adds none. A null r means one segment and r ≥ 0
                                // means r + 1.
                                if (template.mpdDurationSec > 0.0 && template.timescale > 0 && d > 0) {
                                    val totalDurationTs = template.mpdDurationSec * template.timescale
                                    val remaining = (totalDurationTs.toLong() - time)
                                    if (remaining > 0) (remaining + d - 1) / d else 0L
                                } else 0L
                            } else repeatCount + 1
                        val durationSec =
                            if (template.timescale > 0) d.toDouble() / template.timescale.toDouble()
                            else 10.0
                        // A width such as %05d zero-pads the value, so number 7 becomes 00007, and
                        // a missing width adds no padding.
                        repeat(repetitions.toInt()) { k ->
                            val segUrl = mediaTemplate
                                .replace(Regex("\\${'$'}Number(?:%0?(\\d+)d)?\\${'$'}")) { m ->
                                    val width = m.groupValues[1].toIntOrNull() ?: 0
                                    (number + k).toString().padStart(width, '0')
                                }
                                .replace(Regex("\\${'$'}Time(?:%0?(\\d+)d)?\\${'$'}")) { m ->
                                    val width = m.groupValues[1].toIntOrNull() ?: 0
                                    time.toString().padStart(width, '0')
                                }
                            result.add(Pair(StreamDownloader.resolveUrl(repBase, segUrl), durationSec))
                            time += d
                        }
                        number += repetitions
                    }
                } else {
                    // Without a timeline the count is ceil(mpdDurationSec / segment seconds), for
                    // example 61 / 6 gives 11. Only $Number$ is substituted. Nothing is produced
                    // when durationTicks is null or when timescale or mpdDurationSec is not
                    // positive.
                    val staticDuration = template.durationTicks
                    val timescale = template.timescale
                    if (staticDuration != null && timescale > 0) {
                        val durationSec = staticDuration.toDouble() / timescale.toDouble()
                        val totalDurationSec = template.mpdDurationSec
                        if (totalDurationSec > 0) {
                            val segCount = kotlin.math.ceil(totalDurationSec / durationSec).toLong()
                            repeat(segCount.toInt()) { i ->
                                val segUrl = mediaTemplate
                                    .replace(Regex("\\${'$'}Number(?:%0?(\\d+)d)?\\${'$'}")) { m ->
                                        val width = m.groupValues[1].toIntOrNull() ?: 0
                                        (number + i).toString().padStart(width, '0')
                                    }
                                result.add(Pair(StreamDownloader.resolveUrl(repBase, segUrl), durationSec))
                            }
                        }
                    }
                }
                result
            }
        }
    }

    /**
     * Compares all ten fields, including list contents, and hashCode mixes the same fields with a
     * factor of 31 so that equal instances hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DashRepresentation) return false
        return mimeType == other.mimeType && height == other.height && bandwidth == other.bandwidth &&
            id == other.id && baseUrl == other.baseUrl && initSource == other.initSource &&
            template == other.template && segUrls == other.segUrls && timelines == other.timelines &&
            protectedContent == other.protectedContent
    }

    override fun hashCode(): Int {
        var result = mimeType?.hashCode() ?: 0
        result = result * 31 + height
        result = result * 31 + bandwidth
        result = result * 31 + (id?.hashCode() ?: 0)
        result = result * 31 + baseUrl.hashCode()
        result = result * 31 + (initSource?.hashCode() ?: 0)
        result = result * 31 + (template?.hashCode() ?: 0)
        result = result * 31 + segUrls.hashCode()
        result = result * 31 + timelines.hashCode()
        result = result * 31 + protectedContent.hashCode()
        return result
    }

    override fun toString(): String =
        "DashRep(mime=$mimeType, height=$height, bandwidth=$bandwidth, id=$id, baseUrl=$baseUrl, " +
            "initSource=$initSource, template=$template, segUrls=$segUrls, timelines=$timelines, " +
            "protected=$protectedContent)"
}
