package claims

import kotlin.coroutines.Continuation

/** A slot a collector claims on a node; freeing it hands back the waiters to resume. */
abstract class ClaimBase<F> {
    abstract fun tryClaim(node: F): Boolean

    abstract fun takeWaiters(node: F): Array<Continuation<Unit>>?
}
