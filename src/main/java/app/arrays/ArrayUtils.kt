/*
 * Provides shared empty int, long and object arrays and two binary searches over the first size
 * elements of a sorted array. Each search returns the index of a match, or the bitwise inverse of
 * the insertion point when the value is absent.
 */
package app.arrays

object ArrayUtils {
    @JvmField
    val EMPTY_INTS = IntArray(0)
    @JvmField
    val EMPTY_LONGS = LongArray(0)
    @JvmField
    val EMPTY_OBJECTS = arrayOfNulls<Any?>(0)

    @JvmStatic
    fun binarySearch(size: Int, value: Int, array: IntArray): Int {
        var i = size - 1
        var j = 0
        while (j <= i) {
            val k = (j + i) ushr 1
            val x = array[k]
            if (x < value) {
                j = k + 1
            } else if (x > value) {
                i = k - 1
            } else {
                return k
            }
        }
        // Not found: j is where value would be inserted, so inverting gives a negative result;
        // e.g. j = 2 returns -3.
        return j.inv()
    }

    @JvmStatic
    fun binarySearch(array: LongArray, size: Int, value: Long): Int {
        var hi = size - 1
        var lo = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val x = array[mid]
            if (x < value) {
                lo = mid + 1
            } else if (x > value) {
                hi = mid - 1
            } else {
                return mid
            }
        }
        return lo.inv()
    }
}
