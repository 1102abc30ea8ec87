/*
 * Turns raw subtitle bytes into text by trying weaker and weaker evidence of the encoding: a byte
 * order mark, pure ASCII, strict UTF-8 checked with isValidUtf8, an explicit charset name, a
 * language code mapped to a Windows code page, and finally a count of high bytes. Each non-ASCII
 * path ends in fixMojibake, which undoes text that was UTF-8 but was decoded with a single-byte
 * charset. The object keeps no mutable state, so calls need no order.
 */
package app.playlist

import android.util.Log

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale

/**
 * Detects the text encoding of subtitle files and decodes them.
 */
object SubtitleDecoder {

    /** Matches UTF-8 text that was wrongly decoded with a single-byte charset. */
    @JvmField
    val mojibakeRegex = Regex("[\u00c3\u00d8\u00d9][\\u0080-\\u00BF]")

    /** Bytes in 193..250 that windows-1256 maps to Latin letters or signs, not Arabic ones. */
    private val cp1256NonArabic = setOf(0xD7, 0xE0, 0xE2, 0xE7, 0xE8, 0xE9, 0xEA, 0xEB, 0xEE, 0xEF, 0xF4, 0xF7, 0xF9)

    /**
     * Decodes [bytes] using, in order: a byte order mark, strict UTF-8, [charsetHint],
     * [languageHint] and finally a byte-frequency heuristic.
     */
    @JvmStatic
    fun decode(bytes: ByteArray, charsetHint: String? = null, languageHint: String? = null): String {
        if (bytes.isEmpty()) {
            return ""
        }
        // The UTF-8 mark EF BB BF is skipped, not decoded, so no U+FEFF reaches the text.
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            return fixMojibake(String(bytes, 3, bytes.size - 3, Charsets.UTF_8))
        }
        // FF FE marks little-endian UTF-16 and FE FF big-endian. Only the two mark bytes are
        // skipped.
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
            return fixMojibake(String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE))
        }
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
            return fixMojibake(String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE))
        }
        // With no byte at or above 128, the common charsets all decode the same way. The text is
        // returned without mojibake repair, since the pattern needs characters above U+007F.
        if (bytes.none { (it.toInt() and 0xff) >= 128 }) {
            return String(bytes, Charsets.US_ASCII)
        }
        // Strict validation runs before the hints, so a charset or language hint is used only for
        // bytes that are not valid UTF-8.
        if (isValidUtf8(bytes)) {
            return fixMojibake(String(bytes, Charsets.UTF_8).removePrefix("\ufeff"))
        }

        val hintCharset: Charset? = if (charsetHint != null) {
            // Normalizing makes " Windows_1256 " and "windows-1256" equal: the name is trimmed,
            // lowercased, underscores become hyphens and spaces are removed. ISO and cp names are
            // mapped onto the Windows name on the same row. Unknown names go to Charset.forName as
            // they are.
            val normalized = charsetHint.trim().lowercase(Locale.ROOT).replace("_", "-").replace(" ", "")
            val name = when (normalized) {
                in listOf("utf-8", "utf8") -> "UTF-8"
                in listOf("cp1256", "windows-1256", "win-1256", "cp-1256", "iso-8859-6", "iso8859-6") -> "windows-1256"
                in listOf("cp1252", "windows-1252", "win-1252", "iso-8859-1", "iso8859-1", "latin1", "latin-1") -> "windows-1252"
                in listOf("cp1251", "windows-1251", "win-1251", "iso-8859-5", "iso8859-5") -> "windows-1251"
                in listOf("cp1250", "windows-1250", "win-1250", "iso-8859-2", "iso8859-2") -> "windows-1250"
                in listOf("cp1254", "windows-1254", "win-1254", "iso-8859-9", "iso8859-9") -> "windows-1254"
                in listOf("cp1253", "windows-1253", "win-1253", "iso-8859-7", "iso8859-7") -> "windows-1253"
                in listOf("cp1255", "windows-1255", "win-1255", "iso-8859-8", "iso8859-8") -> "windows-1255"
                else -> normalized
            }
            // An unknown or unsupported name gives null instead of throwing, so decoding moves on
            // to the language hint.
            runCatching { Charset.forName(name) }.getOrNull()
        } else {
            null
        }
        // A UTF-8 hint is ignored because these bytes already failed strict UTF-8. Decoding them
        // leniently would only insert U+FFFD replacement characters.
        if (hintCharset != null && hintCharset != Charsets.UTF_8) {
            try {
                // The String constructor with a Charset replaces bad input instead of throwing, so
                // this branch returns for any supported hint.
                val text = String(bytes, hintCharset).removePrefix("\ufeff")
                val preview = text.take(40)
                Log.d("SubtitleEncoding", "Decoded using hint encoding $hintCharset: $preview")
                return fixMojibake(text)
            } catch (e: Exception) {
                Log.w("SubtitleEncoding", "Failed decoding with hint encoding $hintCharset: ${e.message}")
            }
        }

        val language = (languageHint ?: "").lowercase(Locale.ROOT).trim()
        val languageCharset: Charset? = if (language.isBlank()) {
            null
        } else {
            val name = when {
                language == "ar" || language == "ara" || language.startsWith("ar-") || language.startsWith("ar_") ||
                        language.contains("arabic") || language.contains("farsi") || language.contains("persian") -> "windows-1256"
                // The first matching branch wins. Apart from the Arabic tests and the windows-1250
                // list, the tests are substring tests. So "rus" or "ru-ru" give windows-1251, and
                // "tr" gives windows-1254.
                language.contains("ru") || language.contains("rus") || language.contains("ukr") ||
                        language.contains("cyrillic") -> "windows-1251"
                language.contains("tr") || language.contains("turk") -> "windows-1254"
                language.contains("el") || language.contains("greek") -> "windows-1253"
                language.contains("he") || language.contains("heb") || language.contains("iw") -> "windows-1255"
                // These Central European codes must match exactly. Any other non-blank hint, such
                // as "en" or "fr", falls back to windows-1252.
                language in listOf(
                    "pl", "cs", "hu", "ro", "sk", "hr", "sr", "sl", "polish", "czech", "hungarian", "romanian"
                ) -> "windows-1250"
                else -> "windows-1252"
            }
            runCatching { Charset.forName(name) }.getOrNull()
        }
        // A supported charset returns here, so the heuristic below runs only for a null or blank
        // languageHint or an unsupported code page.
        if (languageCharset != null) {
            try {
                val text = String(bytes, languageCharset).removePrefix("\ufeff")
                val preview = text.take(40)
                Log.d("SubtitleEncoding", "Decoded using language hint ($languageHint -> $languageCharset): $preview")
                return fixMojibake(text)
            } catch (e: Exception) {
                Log.w("SubtitleEncoding", "Failed decoding with language charset $languageCharset: ${e.message}")
            }
        }

        // Guess from the share of high bytes that fall into typical Arabic or Cyrillic ranges.
        val highBytes = bytes.filter { (it.toInt() and 0xff) >= 128 }
        val heuristicCharset: Charset = run {
            if (highBytes.isEmpty()) {
                return@run Charsets.US_ASCII
            }
            // Bytes in that range that windows-1256 gives to Latin letters or signs are not
            // counted; most lowercase Cyrillic of windows-1251 lies there.
            val arabicCount = highBytes.count { (it.toInt() and 0xff) in 193..250 && (it.toInt() and 0xff) !in cp1256NonArabic }
            // Example: 20 high bytes, 14 of them in 193..250 and outside cp1256NonArabic, give
            // 14/20 = 0.7 > 0.65, so windows-1256 is chosen. Fewer than 10 high bytes never choose
            // it.
            if (highBytes.size >= 10 && arabicCount.toDouble() / highBytes.size > 0.65) {
                runCatching { Charset.forName("windows-1256") }.getOrNull()?.let { return@run it }
            }
            val cyrillicCount = highBytes.count { (it.toInt() and 0xff) in 192..255 }
            // Cyrillic needs at least 20 high bytes, with more than 75% in 192..255. 16 of 20
            // (0.8) chooses windows-1251, while 15 of 20 (exactly 0.75) does not.
            if (highBytes.size >= 20 && cyrillicCount.toDouble() / highBytes.size > 0.75) {
                runCatching { Charset.forName("windows-1251") }.getOrNull()?.let { return@run it }
            }
            // windows-1252 is the default. ISO-8859-1 is used only if the runtime lacks
            // windows-1252.
            runCatching { Charset.forName("windows-1252") }.getOrNull() ?: Charsets.ISO_8859_1
        }
        val text = try {
            String(bytes, heuristicCharset).removePrefix("\ufeff")
        } catch (e: Exception) {
            String(bytes, Charsets.ISO_8859_1).removePrefix("\ufeff")
        }
        val preview = text.take(40)
        Log.d("SubtitleEncoding", "Decoded using heuristic charset $heuristicCharset: $preview")
        return fixMojibake(text)
    }

    /**
     * Re-decodes [text] as UTF-8 when it shows at least three mojibake sequences
     * and the repaired text has fewer of them.
     */
    @JvmStatic
    fun fixMojibake(text: String): String {
        // For example, "é" in UTF-8 is C3 A9, which reads as "Ã©" in a Latin charset. At least
        // three such pairs must appear before a repair is tried, so one stray pair in genuine
        // Latin text is left alone.
        val count = mojibakeRegex.findAll(text).count()
        if (count >= 3) {
            try {
                // ISO-8859-1 maps each char up to U+00FF back to its single byte, which restores
                // the original UTF-8 bytes. Characters above U+00FF become '?' here.
                val bytes = text.toByteArray(Charsets.ISO_8859_1)
                val repaired = String(bytes, Charsets.UTF_8)
                // The repair is kept only if it strictly lowers the match count. Text that matches
                // the pattern for another reason stays as it was.
                if (mojibakeRegex.findAll(repaired).count() < count) {
                    return repaired
                }
            } catch (e: Exception) {
                // Keep the original text.
            }
        }
        return text
    }

    @JvmStatic
    fun isValidUtf8(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) {
            return true
        }
        // A fresh decoder set to REPORT throws on malformed or unmappable input. The String
        // constructor would instead turn that input into U+FFFD without any error.
        val decoder = Charsets.UTF_8.newDecoder()
        val action = CodingErrorAction.REPORT
        decoder.onMalformedInput(action)
        decoder.onUnmappableCharacter(action)
        return try {
            decoder.decode(ByteBuffer.wrap(bytes))
            true
        } catch (e: CharacterCodingException) {
            false
        }
    }
}
