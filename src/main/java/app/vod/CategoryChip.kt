/*
 * Holds one chip's id, display name, network flag and optional logo URL.
 */
package app.vod

data class CategoryChip(
    val id: String,
    val name: String,
    val isNetwork: Boolean,
    val logoUrl: String?
)
