/*
 * Orders MovieBoxProvider stream entries so that DASH streams come first, judged by a URL ending
 * in .mpd or a format of DASH in any case.
 */
package com.telsara.app.providers

class MovieBoxProviderLoadLinksSortedByDescending1<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val aStreams = a as MovieBoxProvider.Media.Data.Streams
        val bStreams = b as MovieBoxProvider.Media.Data.Streams
        
        val bIsDash = bStreams.url?.endsWith(".mpd") == true || bStreams.format?.equals("DASH", ignoreCase = true) == true
        val aIsDash = aStreams.url?.endsWith(".mpd") == true || aStreams.format?.equals("DASH", ignoreCase = true) == true
        
        // Passing b's flag before a's puts true first, because false sorts before true. Elements
        // that are not Streams throw ClassCastException.
        return compareValues(bIsDash, aIsDash)
    }
}
