/*
 * One choice in a selectable list, with optional subtitle, unselected by default.
 */
package app.downloads

data class SelectableOption(
    val id: Int,
    val title: String,
    val subtitle: String? = null,
    val selected: Boolean = false
)
