/*
 * Holds one shared logging tag built by prefixing the worker name.
 */
package app.constraint

import app.logging.LoggerProvider

object ConstraintTrackingTags {
    @JvmField
    val TAG: String = LoggerProvider.tagWithPrefix("ConstraintTrkngWrkr")
}
