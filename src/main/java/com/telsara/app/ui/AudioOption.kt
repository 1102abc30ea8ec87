/*
 * Data holder for one audio-track choice: label, group and track position, flags.
 */
package com.telsara.app.ui

internal data class AudioOption(val label: String, val groupIndex: Int, val trackIndex: Int, val isExternal: Boolean = false, val isChannelDefault: Boolean = false, val isRemove: Boolean = false)
