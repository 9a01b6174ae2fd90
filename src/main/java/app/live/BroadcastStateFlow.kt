/*
 * A StateFlow whose value comes from subclasses calling publish, and which starts work when it is
 * first collected. The backing MutableSharedFlow keeps only the latest item, which value and
 * replayCache read. In init, the shared flow's subscription count is turned into a true/false "has
 * collectors" flow, and the first true calls start. When the job collecting that count completes,
 * stop is called. start registers a BroadcastListener with the local broadcast manager for each
 * intent filter and then calls refresh. Each received broadcast that has an action calls
 * onLiveDataChanged, which calls refresh unless the intent is in the listener's own set.
 */
package app.live

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.ui.fragments.Logger2
import com.zendelix.sdk.OAX
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.HashSet

abstract class BroadcastStateFlow<T>(
    private val application: Application,
    coroutineScope: CoroutineScope,
    private val intentFilters: Array<IntentFilter>? = null,
    startLazy: Boolean = true,
) : StateFlow<T> {
    /**
     * Created only by start, and only when intentFilters is non-empty. stop unregisters it from
     * the local broadcast manager.
     */
    private var receiver: BroadcastListener? = null
    private var started = false
    private var hasValue = false
    private var hasNonNull = false

    val oax: OAX = OAX(application)

    private val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(application)
    /**
     * Replay 1 with DROP_OLDEST keeps at most the last published item, and a new collector
     * receives that item first.
     */
    private val stateFlow = MutableSharedFlow<T>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    init {
        // For subscription counts 0, 1, 2, 0, 1 this emits false, true, true, false, true, and
        // distinctUntilChanged passes on false, true, false, true. start runs on the first true.
        // The second true finds isStarted set and does nothing. A drop to zero collectors does not
        // call stop.
        PositiveCountFlow(stateFlow.subscriptionCount)
            .distinctUntilChanged()
            .onEach { isActive ->
                // start as soon as there is at least one subscriber
                if (isActive && !this.isStarted) {
                    Logger2.log(javaClass.name, "isActive changed to true and not started yet -> start()")
                    start()
                }
            }
            .launchIn(coroutineScope)
            .invokeOnCompletion { throwable ->
                onCompletion(throwable)
            }
        // Starts right away instead of waiting for a first collector. A later collector then finds
        // isStarted true and does not start again.
        if (!startLazy) {
            Logger2.log(javaClass.name, "startLazy is false, starting directly -> start()")
            start()
        }
    }

    /**
     * Before the first publish the replay cache is empty, so this yields null cast unchecked to T.
     */
    @Suppress("UNCHECKED_CAST")
    override val value: T
        get() = stateFlow.replayCache.lastOrNull() as T

    override val replayCache: List<T>
        get() = stateFlow.replayCache

    /**
     * Collecting a shared flow does not complete normally, so the Nothing return type holds.
     */
    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        stateFlow.collect(collector)
    }

    /**
     * With replay 1 and the oldest value dropped, tryEmit always succeeds, also while a collector
     * is still busy with the previous value.
     */
    fun publish(value: T): Boolean {
        hasValue = true
        hasNonNull = hasNonNull || value != null
        return stateFlow.tryEmit(value)
    }

    abstract fun refresh()

    /**
     * By default every broadcast the listener passes on leads to a full refresh. Subclasses may
     * override this to react to the intent.
     */
    open fun onLiveDataChanged(intent: Intent) {
        refresh()
    }

    /**
     * Maps each count to count > 0, so 3 becomes true and 0 becomes false.
     */
    private class PositiveCountFlow(
        private val sourceFlow: Flow<Int>,
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            sourceFlow.collect(object : FlowCollector<Int> {
                override suspend fun emit(value: Int) {
                    collector.emit(value > 0)
                }
            })
        }
    }

    val isStarted: Boolean
        get() = started

    fun start() {
        if (!started) {
            started = true
            // With null or empty filters no receiver is registered, and start only calls refresh.
            if (!intentFilters.isNullOrEmpty()) {
                receiver = BroadcastListener(this).apply {
                    intentFilters.forEach {
                        broadcastManager.registerReceiver(this, it)
                    }
                }
            }
            // Runs on every start, including a start after stop, because stop resets started to
            // false.
            refresh()
        }
    }

    fun stop() {
        if (started) {
            started = false
            // Does nothing if start is not active. The receiver object is kept after it is
            // unregistered, and a later start creates a new one.
            receiver?.let(broadcastManager::unregisterReceiver)
            oax.cancel()
        }
    }

    /**
     * The throwable is ignored. Normal completion and cancellation of the collecting job both stop
     * the flow.
     */
    private fun onCompletion(throwable: Throwable?) {
        Logger2.log(javaClass.name, "CoroutineScope invokeOnCompletion called -> stop()")
        stop()
    }

    class BroadcastListener(
        private val sharedFlow: BroadcastStateFlow<*>,
    ) :
        BroadcastReceiver() {
        private val intents: MutableSet<Intent> = HashSet<Intent>()

        /**
         * Intent.filterEquals compares action, data, type, identifier, class, package and
         * categories, but not extras. The method returns right after removing an entry, so the
         * loop does not continue over the changed set.
         */
        fun consumeIfContained(intent: Intent, removeIfContained: Boolean): Boolean {
            for (containedIntent in intents) {
                if (intent.filterEquals(containedIntent)) {
                    if (removeIfContained) {
                        intents.remove(containedIntent)
                    }
                    return true
                }
            }
            return false
        }

        override fun onReceive(context: Context, intent: Intent) {
            // Intents without an action are dropped. An intent that matches an entry in intents is
            // consumed once and removed, so it does not trigger a refresh.
            if (intent.action != null) {
                Logger2.log(
                    BroadcastListener::class.java.name,
                    "Received liveDataChanged action: " + intent.action + ", data: " + intent.dataString,
                )
                if (!consumeIfContained(intent, true)) {
                    sharedFlow.onLiveDataChanged(intent)
                }
            }
        }
    }
}
