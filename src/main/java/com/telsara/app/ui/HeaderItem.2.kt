/*
 * A titled section header entry, printed as Header(title=…).
 */
package com.telsara.app.ui

data class HeaderItem(val title: String) : ListItem() {
    override fun toString(): String = "Header(title=$title)"
}
