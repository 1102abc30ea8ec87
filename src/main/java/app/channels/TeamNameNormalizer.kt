/*
 * Turns Latin or Arabic team names into comparable token strings and scores how alike two names
 * are. normalize applies fixed aliases, then the aliases added through addAlias, then strips
 * accents, symbols and stop words. similarity compares the resulting token sets. normalizedCache
 * is shared state that addAlias fills and normalize reads, so aliases added earlier change later
 * results.
 */
package app.channels

import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

object TeamNameNormalizer {
    private val stopWords = setOf(
        "fc", "cf", "sc", "afc", "cd", "ac", "as", "sd", "ss", "us", "if",
        "club", "team", "utd", "nadi", "نادي", "فريق",
        "sk", "bk", "fk", "sv", "rc", "ca", "cs", "es", "js", "ol", "og"
    )

    private val normalizedCache = HashMap<String, String>()

    private val teamAliases = mapOf(
        "مان يونايتد" to "manchester united",
        "مانشستر يونايتد" to "manchester united",
        "مان سيتي" to "manchester city",
        "ريال مدريد" to "real madrid",
        "برشلونة" to "barcelona",
        "اتلتيكو مدريد" to "atletico madrid",
        "بايرن ميونخ" to "bayern munich",
        "يوفنتوس" to "juventus",
        "باريس سان جيرمان" to "psg",
        "ليفربول" to "liverpool",
        "تشيلسي" to "chelsea",
        "ارسنال" to "arsenal",
        "توتنهام" to "tottenham"
    )

    fun normalize(raw: String?): String {
        if (raw == null || raw.isBlank()) return ""
        var s = raw.trim()
        // Fixed aliases match only the exact trimmed input, before any lowercasing, e.g. "برشلونة"
        // becomes "barcelona".
        teamAliases[s]?.let { s = it }
        // Apply aliases registered through addAlias
        normalizedCache[s]?.let { s = it }
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
        // NFD splits accented letters into a base letter plus combining marks, which this removes:
        // "Atlético" becomes "Atletico".
        s = Pattern.compile("\\p{Mn}+").matcher(s).replaceAll("")
        s = s.lowercase(Locale.ROOT)
        // Anything outside a-z, digits, the Arabic block and whitespace becomes a space, so
        // "St.Pauli" splits into two tokens.
        s = Pattern.compile("[^a-z0-9\\u0600-\\u06FF\\s]+").matcher(s).replaceAll(" ")
        s = Pattern.compile("\\s+").matcher(s).replaceAll(" ").trim()
        val tokens = s.split(" ").filter { !it.isBlank() && !stopWords.contains(it) }
        val joined = tokens.joinToString(" ")
        return normalizedCache[joined] ?: joined
    }

    /**
     * Add an alias key→value pair. Both keys and values are normalized.
     */
    fun addAlias(alias: String?, value: String?) {
        val key = normalize(alias)
        val norm = normalize(value)
        if (!key.isBlank() && !norm.isBlank() && key != norm) {
            normalizedCache[key] = norm
        }
    }

    fun similarity(a: String?, b: String?): Double {
        val ta = tokenSet(a)
        val tb = tokenSet(b)
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        val inter = HashSet(ta)
        inter.retainAll(tb)
        val union = HashSet(ta)
        union.addAll(tb)
        val j = inter.size.toDouble() / union.size.toDouble()
        // Mixes Jaccard overlap with overlap over the smaller set, e.g. {manchester, united} vs
        // {manchester, city}: j=1/3, o=1/2, score=0.55·0.333+0.45·0.5≈0.41.
        val o = inter.size.toDouble() / minOf(ta.size, tb.size).toDouble()
        return (j * 0.55 + o * 0.45).coerceIn(0.0, 1.0)
    }

    fun tokenSet(raw: String?): Set<String> {
        val n = normalize(raw)
        return n.split(" ").filter { !it.isBlank() }.toSet()
    }
}
