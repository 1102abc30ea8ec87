package app.channels

/**
 * Broadcaster names as match pages write them (normalised the way ChannelResolver does: lower
 * case, no punctuation, no trailing " channel", " ch" or " tv") mapped to the name the playlist
 * gives that channel. No alias list came with the code, so it starts empty and a name without an
 * entry is matched as it is.
 */
object ChannelAliases {
    val aliases = HashMap<String, String>()
}
