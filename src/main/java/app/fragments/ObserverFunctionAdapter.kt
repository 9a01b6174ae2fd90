/*
 * Adapts a (T) -> Unit lambda to a LiveData Observer, with onChanged calling the lambda. equals
 * and hashCode use the wrapped function, so adapters over one function are equal.
 */
package app.fragments

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class ObserverFunctionAdapter<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function
    override fun onChanged(value: T) = function(value)
    /**
     * Equality needs only an Observer that is also a FunctionAdapter with an equal delegate.
     */
    override fun equals(other: Any?) = other is Observer<*> && other is FunctionAdapter
            && getFunctionDelegate() == other.getFunctionDelegate()
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
