package app.vod

/**
 * Filter values are display labels. The two getters turn type into request codes, and any unknown
 * label falls back to movies or zero.
 */
data class VodFilterState(
    val type: String    = "All",
    val genre: String   = "All",
    val country: String = "All",
    val year: String    = "All",
    val sort: String    = "Latest",
    val classify: String = "All"
) {
    /** Returns the type code as a string: "1" = Movies, "2" = Series, "7" = Shorts, "1006" = Anime */
    fun getTypeValue(): String = when (type) {
        "Series" -> "2"
        "Shorts" -> "7"
        "Anime"  -> "1006"
        else     -> "1"   // Movies + All defaults to movies
    }

    /** Returns the numeric type id; 0 when no specific type is selected */
    fun getTypeId(): Int = when (type) {
        "Movies" -> 1
        "Series" -> 2
        "Shorts" -> 7
        "Anime"  -> 2
        else     -> 0
    }
}
