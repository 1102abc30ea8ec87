/*
 * A list header that equals another header by title alone, with hashCode taken from the same title
 * so the two agree.
 */
package com.telsara.app.ui

class HeaderItem(val title: String) : AbstractViewBase() {
    override fun toString() = "Header(title=$title)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HeaderItem) return false
        if (title != other.title) return false
        return true
    }

    override fun hashCode(): Int {
        return title.hashCode()
    }
}
