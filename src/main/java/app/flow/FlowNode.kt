package app.flow

import kotlin.coroutines.Continuation

/** The shared state claims are taken on: hands out tickets and releases the waiters of a ticket. */
interface FlowNode<T> {
    fun nextTicket(): Long

    fun resume(ticket: Long): Array<Continuation<Unit>>?
}
