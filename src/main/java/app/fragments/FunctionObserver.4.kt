/*
 * Wraps a Kotlin function as a LiveData Observer. Its equality and hash code follow the wrapped
 * function, so two wrappers around the same function compare equal.
 */
package app.fragments

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>,
    FunctionAdapter {

    override val functionDelegate: Function<*>
        get() = this.function

    override fun onChanged(any: Any?) = function.invoke(any)

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter &&
            functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
