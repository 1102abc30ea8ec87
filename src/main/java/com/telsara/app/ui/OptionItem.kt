/*
 * Describes one selectable option in a panel tab. The group and track indices default to -1 and
 * the external flag defaults to false.
 */
package com.telsara.app.ui

data class OptionItem(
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
