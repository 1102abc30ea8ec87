/*
 * Holds one favorite channel; its logo and stream URL may be null.
 */
package app.channels

data class FavoriteChannel(
    val id: Int,
    val name: String,
    val logo: String?,
    val streamUrl: String?
)
