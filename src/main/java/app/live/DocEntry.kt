/*
 * Holds a parsed Jsoup document together with its ts value.
 */
package app.live

import org.jsoup.nodes.Document

data class DocEntry(
    val doc: Document,
    val ts: Long
)
