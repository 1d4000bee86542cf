/*
 * Adapts a Kotlin function into a LiveData Observer that passes each value straight to it.
 */
package brarorex.nextgen

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class FunctionObserver<T : Any?>(
    private val function: (T) -> Unit,
) : Observer<T>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: T): Unit =
        function(value)

    /**
     * Equal to any Observer that is also a FunctionAdapter with an equal delegate; hashCode
     * follows the same delegate.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate

    override fun hashCode(): Int =
        functionDelegate.hashCode()
}
