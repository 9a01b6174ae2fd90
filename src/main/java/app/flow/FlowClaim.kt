/*
 * Holds at most one ticket from a FlowNode at a time, with -1 meaning unclaimed; takeWaiters
 * clears the claim, then passes the old ticket to the node's resume.
 */
package app.flow

import claims.ClaimBase
import kotlin.coroutines.Continuation

class FlowClaim : ClaimBase<FlowNode<*>>() {
    var ticket: Long = -1
    var waiter: Continuation<Unit>? = null

    override fun tryClaim(node: FlowNode<*>): Boolean {
        if (ticket >= 0) return false

        ticket = node.nextTicket()
        return true
    }

    override fun takeWaiters(node: FlowNode<*>): Array<Continuation<Unit>>? {
        val ticket = ticket
        this.ticket = -1
        waiter = null

        return node.resume(ticket)
    }
}
