/*
 * Holds one favorite channel's id, name, optional logo and stream URL.
 */
package com.telsara.app.util

data class FavoriteChannel(
        val id: Int,
        val name: String,
        val logo: String?,
        val streamUrl: String? = null
)
