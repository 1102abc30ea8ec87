package app.channels.model

/**
 * One entry of the config's "homerankingMovie" list: ConfigManager keeps only entries with a
 * non-empty id and title.
 */
data class RankedMovie(
    val id: String,
    val title: String
)
