/*
 * Holds one subtitle entry as a name paired with its URL.
 */
package com.telsara.app.ui

data class ShortSubtitle(val name: String, val url: String)
