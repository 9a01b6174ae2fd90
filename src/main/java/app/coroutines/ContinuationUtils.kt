@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.coroutines

import kotlinx.coroutines.internal.resumeCancellableWith
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/** Resumes [completion] with [exception] and then rethrows it. */
fun resumeWithException(completion: Continuation<*>, exception: Throwable) {
    // The failure is reported to the continuation before the throw, so its owner sees the error
    // even if the caller swallows it.
    completion.resumeWith(Result.failure(exception))
    throw exception
}

/**
 * Intercepts this continuation and resumes it with [Unit].
 *
 * @param fatalCompletion [Continuation] to get notified in case of fatal exception during start; the exception is rethrown afterwards
 */
internal fun Continuation<Unit>.resumeWithUnit(fatalCompletion: Continuation<*>) = try { intercepted().resumeCancellableWith(Result.success(Unit)) } catch (e: Throwable) { resumeWithException(fatalCompletion, e) }

/**
 * Safely starts a suspend coroutine function using a [completion] continuation.
 *
 * It ensures that any exceptions thrown inside the *start phase* of resuming the coroutine execution are reported to the
 * [completion] continuation before they are rethrown. [onCancellation] is handed to the cancellable resume.
 */
public fun <R, T> (suspend R.() -> T).startCoroutineSafely(receiver: R, completion: Continuation<T>, onCancellation: ((Throwable) -> Unit)? = null) {
    // Only the start phase is guarded; failures inside the body after its first suspension go to
    // completion by the normal resume path.
    try {
        createCoroutineUnintercepted(receiver, completion)
            .intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        // The exception is delivered to completion and then rethrown to the caller of this
        // function.
        resumeWithException(completion, e)
    }
}
