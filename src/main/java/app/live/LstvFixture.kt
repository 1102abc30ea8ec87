/*
 * Describes one match: its two teams, optional kickoff milliseconds, page URL and a TV flag.
 */
package app.live

data class LstvFixture(
    val matchId: String,
    val home: String,
    val away: String,
    val kickoffMs: Long?,
    val matchUrl: String,
    val hasTv: Boolean,
)
