/*
 * Describes a match's channel; once set, its mutable internal fields link it to an internal
 * channel.
 */
package com.telsara.app.model

data class MatchChannel(
    val name: String,
    val logo: String? = null,
    val country: String? = null,
    val commentator: String? = null,
    var internalChannelId: Int? = null,
    var internalCategoryId: Int? = null,
    var internalChannelName: String? = null
) {
    /**
     * Mapping depends on internalChannelId alone.
     */
    val isMapped: Boolean get() = internalChannelId != null
}
