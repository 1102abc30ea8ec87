package com.telsara.app.ui

/**
 * The part of [DownloadRow] that is library code: its last case called a library's shrunk class
 * (o9.i_2) with a CharSequence. The library is not one the build has, so it stays out of the
 * build; nothing in the app calls it.
 */
class DownloadRowLibraryParts(
    private val first: Any?,
    private val second: Any?,
) : () -> Any? {
    override fun invoke(): Any? = (first as o9.i_2).a(second as CharSequence)
}
