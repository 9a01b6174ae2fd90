package app.edit

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * An observer which delegates to a function; two instances are equal when they wrap the same function.
 */
internal class FunctionObserver<T>(private val function: (T?) -> Unit) : Observer<T?>, FunctionAdapter {

  override fun onChanged(t: T?) {
    function.invoke(t)
  }

  override fun getFunctionDelegate(): Function<*> {
    return function
  }

  /**
   * Matches any observer exposing the same function delegate, so removing an observer built around
   * the same function removes this one.
   */
  override fun equals(other: Any?): Boolean {
    return (other is Observer<*>
        && other is FunctionAdapter
        && getFunctionDelegate() == other.getFunctionDelegate())
  }

  override fun hashCode(): Int {
    return getFunctionDelegate().hashCode()
  }
}
