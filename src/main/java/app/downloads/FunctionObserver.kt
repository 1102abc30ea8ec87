/*
 * Wraps a lambda as a LiveData Observer and forwards each value to it. Two wrappers are equal and
 * hash alike when they hold the same function, but only when the other observer also exposes a
 * function delegate.
 */
package app.downloads

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(item: Any?) {
        function(item)
    }

    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && function == other.functionDelegate

    override fun hashCode(): Int =
        getFunctionDelegate().hashCode()
}
