/*
 * Acts as one function whose behavior is picked by mode: helpers for getting a sequence's
 * iterator, passing a value through, checking for null, and stepping through the rows of an SQLite
 * statement.
 */
package app.vod.ui

import app.data.download.DownloadedItem

// Several small handlers, chosen by mode
class SelectionLambda(val mode: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (mode) {
            0 -> {
                // Modes 0 to 2 and the default case only cast the argument and return Unit; a
                // value of another type throws ClassCastException.
                val value = p1 as String
            }
            1 -> {
                val value = p1 as String
            }
            2 -> {
                val value = p1 as String
            }
            3 -> {
                val sequence = p1 as Sequence<*>
                return sequence.iterator()
            }
            4 -> return p1
            5 -> return p1 == null
            6 -> {
                val statement = p1 as androidx.sqlite.SQLiteStatement
                return statement.step()
            }
            7 -> {
                val statement = p1 as androidx.sqlite.SQLiteStatement
                // Collects the first column of every row as ints
                return buildList {
                    while (statement.step()) {
                        // Converting Long to Int keeps only the low 32 bits, so 4294967297 becomes
                        // 1.
                        add(statement.getLong(0).toInt())
                    }
                }
            }
            else -> {
                val item = p1 as DownloadedItem
            }
        }
        return Unit
    }
}
