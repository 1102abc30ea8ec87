package app.dates

import java.util.regex.Pattern

/**
 * The tokens of a cookie's expiry date that AppUtils.parseDate matches one by one. The month
 * number is read from where the name stands in MONTH_PATTERN's text (index / 4), so that text
 * keeps the months in order after a five-character prefix.
 */
object DatePatterns {
    @JvmField
    val YEAR_PATTERN: Pattern = Pattern.compile("(\\d{2,4})[^\\d]*")

    @JvmField
    val MONTH_PATTERN: Pattern = Pattern.compile("(?i)(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec).*")

    @JvmField
    val DAY_OF_MONTH_PATTERN: Pattern = Pattern.compile("(\\d{1,2})[^\\d]*")

    @JvmField
    val TIME_PATTERN: Pattern = Pattern.compile("(\\d{1,2}):(\\d{1,2}):(\\d{1,2})[^\\d]*")
}
