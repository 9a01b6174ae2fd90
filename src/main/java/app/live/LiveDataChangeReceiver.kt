package app.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.ui.fragments.Logger2

/**
 * A [BroadcastReceiver] that forwards received broadcasts
 * to the wrapped [BroadcastLiveData].
 */
class LiveDataChangeReceiver(
    private val liveData: BroadcastLiveData<*>
) : BroadcastReceiver() {

    /**
     * Intents in this set are consumed when a matching broadcast is
     * received in [onReceive], i.e. not dispatched to the [BroadcastLiveData].
     */
    val pendingIntents: MutableSet<Intent> = mutableSetOf()

    /**
     * Matching uses Intent.filterEquals, so action, data, type, class and categories must agree
     * while extras are ignored. Only the first match is removed, so each queued intent consumes
     * exactly one broadcast.
     */
    private fun consumeMatching(intent: Intent, removeIfContained: Boolean): Boolean {
        val iterator = pendingIntents.iterator()
        while (iterator.hasNext()) {
            val other = iterator.next()

            if (intent.filterEquals(other)) {
                if (removeIfContained) {
                    iterator.remove()
                }

                return true
            }
        }

        return false
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an action are dropped silently and never reach the live data or the
        // pending set.
        if (intent.action != null) {
            Logger2.debug(
                LiveDataChangeReceiver::class.java.name,
                "Received liveDataChanged action: ${intent.action}, data: ${intent.dataString}"
            )

            // A broadcast that matches a pending intent is swallowed and not forwarded.
            if (!consumeMatching(intent, true)) {
                liveData.onIntentReceived(intent)
            }
        }
    }
}
