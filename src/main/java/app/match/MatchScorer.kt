package app.match

import app.channels.Resolution
import app.channels.TeamNameNormalizer
import app.live.LstvFixture

/**
 * Picks the schedule fixture that a match from another source stands for, by team-name
 * similarity (TeamNameNormalizer) and, when both times are known, kickoff distance. ChannelResolver
 * asks it for the fixture whose TV channel page it then reads.
 */
object MatchScorer {
    /** Fixtures more than three hours from the known kickoff are never taken. */
    private const val MAX_KICKOFF_GAP_MS = 3 * 60 * 60 * 1000L

    /** A fixture scoring below this is no match. */
    private const val MIN_SCORE = 0.5

    /**
     * The best fixture for the two teams, or null when none scores MIN_SCORE or more. Team names
     * are compared in both orders, as sources disagree on which side is home. A kickoff within
     * the window adds up to 0.1, the closer the more.
     */
    fun score(homeTeam: String?, awayTeam: String?, kickoffMs: Long?, fixtures: List<LstvFixture>): Resolution? {
        if (homeTeam.isNullOrBlank()) return null
        var best: Resolution? = null
        for (fixture in fixtures) {
            val timeBonus = if (kickoffMs != null && fixture.kickoffMs != null) {
                val gap = Math.abs(kickoffMs - fixture.kickoffMs)
                if (gap > MAX_KICKOFF_GAP_MS) continue
                0.1 * (1.0 - gap.toDouble() / MAX_KICKOFF_GAP_MS)
            } else 0.0
            val straight = pairScore(homeTeam, awayTeam, fixture.home, fixture.away)
            val swapped = pairScore(homeTeam, awayTeam, fixture.away, fixture.home)
            val total = Math.max(straight, swapped) + timeBonus
            if (total >= MIN_SCORE && (best == null || total > best.score)) {
                best = Resolution(fixture, total)
            }
        }
        return best
    }

    /** With no away team only the home names count. */
    private fun pairScore(home: String, away: String?, fixtureHome: String, fixtureAway: String): Double {
        val h = TeamNameNormalizer.similarity(home, fixtureHome)
        if (away.isNullOrBlank()) return h
        return (h + TeamNameNormalizer.similarity(away, fixtureAway)) / 2.0
    }
}
