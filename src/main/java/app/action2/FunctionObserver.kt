/*
 * Wraps a one-argument function as a LiveData Observer, passing every changed value straight to it
 * and comparing observers by the wrapped function.
 */
package app.action2

import androidx.lifecycle.Observer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver<T>(private val function: Function1<T?, Unit>) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) {
        return function(value)
    }

    /**
     * Equal only to another Observer that is also a FunctionAdapter with an equal function
     * delegate, which keeps hashCode consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun getFunctionDelegate(): Function<*> = function
}
