package vod

/**
 * One fixed tab of MoviesFragment: its label, the channel id its titles load from and the content
 * type of that channel (1 movies, 2 series, 7 shorts).
 */
data class TabItem(val name: String, val channelId: String, val type: Int)
