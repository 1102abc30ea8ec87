package app.channels

/**
 * Why a build is refused as unofficial: the server flagged it, its version code and name are not
 * in the server's version map, or its version code is on the server's blacklist.
 */
enum class UpdateBlockReason { VERSION_MISMATCH, BLACKLISTED_CODE, SERVER_DETECTED }
