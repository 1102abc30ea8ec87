package app.downloads.ui

/** A selectable option row. */
data class SelectableOption(
    val id: Int,
    val title: String,
    val subtitle: String? = null,
    val selected: Boolean = false,
)
