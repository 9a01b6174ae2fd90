/*
 * Adapts a Kotlin lambda to a LiveData Observer. Each value is passed straight to the lambda,
 * which is also exposed as the function delegate. Two wrappers around the same lambda therefore
 * compare equal.
 */
package app.fragments

import androidx.lifecycle.Observer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    /**
     * {@inheritDoc}
     *
     * @param t The new data
     */
    override fun onChanged(t: T) {
        function.invoke(t)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    // Equality and hash code follow the wrapped function.
    override fun equals(other: Any?): Boolean {
        // Only another Observer that is also a FunctionAdapter can match, and only when its
        // delegate equals this one; hashCode uses the same delegate so equal wrappers hash alike.
        if (other is Observer<*>) {
            if (other is FunctionAdapter) {
                if (this.getFunctionDelegate() == other.getFunctionDelegate()) {
                    return true
                }
            }
        }
        return false
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
