@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/** Runs this block right away in the calling thread with the thread context of [completion]; its result or failure goes to [completion]. */
@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).startUndispatched(receiver: R, completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The completion's thread context is installed for the synchronous part of the block and
        // restored in finally, even when the block throws.
        val oldState = updateThreadContext(context, null)
        try { startCoroutineUninterceptedOrReturn(receiver, actualCompletion) }
        finally { restoreThreadContext(context, oldState) }
    } catch (e: Throwable) {
        // A synchronous throw goes to the completion as a failure instead of escaping to the
        // caller.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // COROUTINE_SUSPENDED means the block will resume completion itself later; any other value is
    // the finished result and is delivered here.
    if (value !== COROUTINE_SUSPENDED) actualCompletion.resumeWith(Result.success(value as T))
}

/** Runs [block] right away and completes this coroutine with its result; returns [COROUTINE_SUSPENDED] while it is not done and rethrows a failure. */
internal fun <T, R> ScopeCoroutine<T>.runUndispatched(receiver: R, block: suspend R.() -> T) = (try { block.startCoroutineUninterceptedOrReturn(receiver, this) } catch (e: Throwable) { CompletedExceptionally(e) })
    .let { if (it === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else makeCompletingOnce(it).let { result -> if (result === COMPLETING_WAITING_CHILDREN) COROUTINE_SUSPENDED else if (result is CompletedExceptionally) throw result.cause else result.unboxState() } }
