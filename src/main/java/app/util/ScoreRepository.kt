package app.util

/** The exception that AppUtils' check helpers throw when a check fails. */
class ScoreRepository(message: String?) : IllegalArgumentException(message)
