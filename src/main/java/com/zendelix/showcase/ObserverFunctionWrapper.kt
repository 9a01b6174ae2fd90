/*
 * Wraps a Kotlin function as a LiveData Observer; equals and hashCode follow the wrapped function,
 * so two wrappers around the same function count as one observer.
 */
package com.zendelix.showcase

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class ObserverFunctionWrapper(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun equals(other: Any?): Boolean = other is Observer<*> && other is FunctionAdapter &&
            this.getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = this.getFunctionDelegate().hashCode()

    override fun onChanged(t: Any?) {
        function(t);
    }
}
