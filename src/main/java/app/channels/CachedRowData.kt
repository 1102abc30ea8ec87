/*
 * Holds one titled row of items with an optional category string and orientation flag. Rows are
 * compared by value over all four fields, so equal rows also hash alike.
 */
package app.channels

class CachedRowData(
    val title: String,
    val items: List<Any?>,
    val categoryData: String? = null,
    val isLandscape: Boolean = false
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CachedRowData) return false
        return title == other.title && items == other.items && isLandscape == other.isLandscape &&
            categoryData == other.categoryData
    }
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + items.hashCode()
        result = 31 * result + isLandscape.hashCode()
        // The nullable hashCode extension yields 0 for a null categoryData, so rows without a
        // category still hash without error.
        result = 31 * result + categoryData.hashCode()
        return result
    }
    override fun toString(): String =
        "CachedRowData(title=$title, items=$items, isLandscape=$isLandscape, categoryData=$categoryData)"
}
