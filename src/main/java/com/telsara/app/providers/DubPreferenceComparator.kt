/*
 * Sorts dubs so that those matching the preferred audio language come first, and leaves the others
 * in their existing relative order.
 */
package com.telsara.app.providers

internal class DubPreferenceComparator(private val prefAudio: String) : Comparator<DirectMovieBoxProvider.DirectDub> {
        private fun matchesPref(dub: DirectMovieBoxProvider.DirectDub): Boolean {
            val code = dub.lanCode?.lowercase() ?: ""
            val name = dub.lanName?.lowercase() ?: ""
            val langNames2 = mapOf(
                "ar" to "arabic",
                "fr" to "french",
                "es" to "spanish",
                "de" to "german",
                "it" to "italian",
                "pt" to "portuguese",
                "ru" to "russian",
                "tr" to "turkish",
                "zh" to "chinese",
                "hi" to "hindi"
            )
            val langName2 = langNames2[prefAudio]
            // The dub matches if prefAudio equals or prefixes its lowercased code, or appears in
            // its lowercased name; for prefAudio "fr", a dub coded "fr-FR" or named "French"
            // matches through the code prefix or through the mapped word "french".
            return code == prefAudio ||
                code.startsWith(prefAudio) ||
                name.contains(prefAudio) ||
                (langName2 != null && name.contains(langName2))
        }

        override fun compare(a: DirectMovieBoxProvider.DirectDub, b: DirectMovieBoxProvider.DirectDub): Int {
            // The arguments are swapped so that true sorts first: a matching a against a
            // non-matching b gives compareValues(false, true), which is negative.
            return compareValues(matchesPref(b), matchesPref(a))
        }
    }
