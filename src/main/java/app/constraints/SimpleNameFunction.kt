/*
 * Maps a ManagerHolder to the simple class name of its runtime type.
 */
package app.constraints

import app.data.download.ManagerHolder
import kotlin.jvm.internal.Lambda

object SimpleNameFunction : Lambda<String>(1), (ManagerHolder) -> String {
    override fun invoke(it: ManagerHolder): String = it::class.java.simpleName
}
