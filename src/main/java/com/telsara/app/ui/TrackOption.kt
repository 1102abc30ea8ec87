/*
 * A track choice that needs only a label; both indices default to -1 and isAuto to false.
 */
package com.telsara.app.ui

data class TrackOption(val label: String, val groupIndex: Int = -1, val trackIndex: Int = -1, val isAuto: Boolean = false)
