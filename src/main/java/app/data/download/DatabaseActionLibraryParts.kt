package app.data.download

import androidx.room.RoomDatabase

/**
 * Kinds 11 and 12 of [DatabaseAction]. They are Room's own code (they set a connection manager's
 * database and initialise a RoomDatabase from its configuration) and reach members that are
 * internal to Room, so they stay out of the build; nothing in the app builds DatabaseAction with
 * these kinds.
 */
class DatabaseActionLibraryParts(
    val kind: Int,
    val target: Any?
) : (Any?) -> Any? {

    override fun invoke(input: Any?): Any {
        when (kind) {
            11 -> {
                val database = target as w0.q_2
                val db = input as g1.a_2
                database.g = db
                return Unit
            }
            else -> {
                val database = target as RoomDatabase
                val config = input as w0.a_2
                return database.f(config)
            }
        }
    }
}
