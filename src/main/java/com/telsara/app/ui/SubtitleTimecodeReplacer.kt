/*
 * Regex replacement callback that shifts both times of a matched "start --> end" line by offset
 * milliseconds.
 */
package com.telsara.app.ui

internal class SubtitleTimecodeReplacer(
    private val offset: Int,
    private val activity: VodPlayerActivity,
    private val sourceText: String
) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val groups = match.groupValues

        val startMs = activity.timeToMillis(groups[1], groups[2])
        val endMs = activity.timeToMillis(groups[3], groups[4])
        
        // Both times are clamped at zero, so a start of 500 with an offset of -2000 gives 0, not
        // -1500.
        val newStart = (startMs + offset).coerceAtLeast(0)
        val newEnd = (endMs + offset).coerceAtLeast(0)
        
        return activity.formatTimestamp(newStart, sourceText) + " --> " + activity.formatTimestamp(newEnd, sourceText)
    }
}
