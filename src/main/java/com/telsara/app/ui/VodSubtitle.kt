/*
 * Holds a subtitle's name and url as an immutable value with data-class equality.
 */
package com.telsara.app.ui

data class VodSubtitle(val name: String, val url: String)
