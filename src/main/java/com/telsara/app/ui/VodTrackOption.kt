/*
 * Describes one track choice in a panel tab; group and track indexes default to -1, and toString
 * prints every field.
 */
package com.telsara.app.ui

internal data class VodTrackOption(
    val label: String,
    val type: PanelTab,
    val groupIndex: Int = -1,
    val trackIndex: Int = -1,
    val selected: Boolean,
    val isExternal: Boolean = false,
) : AbstractViewBase() {

    override fun toString(): String =
        "Option(label=$label, type=$type, groupIndex=$groupIndex, trackIndex=$trackIndex, selected=$selected, isExternal=$isExternal)"
}
