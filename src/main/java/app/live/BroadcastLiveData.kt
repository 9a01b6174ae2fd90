package app.live

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.OAX

/**
 * LiveData that reacts to broadcast [Intent]s and refreshes itself.
 * Register/Unregister must be called manually.
 */
abstract class BroadcastLiveData<T>(
        @get:JvmName("application") val application: Application,
        private val intentFilters: Array<IntentFilter>? = null,
) : MutableLiveData<T>() {

    /** Helper/Wrapper for triggering [BroadcastLiveData.refresh]. */
    private var receiver: LiveDataChangeReceiver? = null
    /**
     * Each instance owns its own OAX, so unregister can cancel this instance's requests without
     * touching other LiveData.
     */
    @get:JvmName("oaxInstance") protected val oax = OAX(application)
    private val localBroadcastManager = LocalBroadcastManager.getInstance(application)
    private var registered = false
    private var valueSet = false
    private var nonNullValueSet = false

    /**
     * Override to react to the incoming [Intent]. Default is to load the data again ([refreshData]); the forced
     * [refresh] of a repository's list asks for a sync, whose own broadcast would bring it here again without end.
     */
    open fun onIntentReceived(intent: Intent) {
        refreshData()
    }

    /** Reloads the data. Default is to refresh. */
    open fun reload() {
        refresh()
    }

    /** Main refresh method. Default is to load the data again. */
    open fun refresh() {
        refreshData()
    }

    /** Loads the data; subclasses override this or [refresh]. */
    open fun refreshData() {}

    fun getApplication(): Application {
        return application
    }

    fun isNonNullValueSet(): Boolean {
        return nonNullValueSet
    }

    fun isValueSet(): Boolean {
        return valueSet
    }

    fun getOax(): OAX {
        return oax
    }

    fun oax(): OAX = oax

    fun isRegistered(): Boolean {
        return registered
    }

    /** Registers a receiver for the intent filters and refreshes the data. */
    open fun register() {
        // Repeated register calls are ignored, which keeps receivers from being registered twice
        // and avoids extra refreshes.
        if (registered) {
            return
        }
        registered = true

        intentFilters?.run {
            if (isNotEmpty()) {
                // One receiver is shared by all filters, so a single unregisterReceiver call in
                // unregister detaches it from every filter.
                receiver = LiveDataChangeReceiver(this@BroadcastLiveData)
                forEach { intentFilter ->
                    receiver?.run {
                        localBroadcastManager.registerReceiver(this, intentFilter)
                    }
                }
            }
        }
        // Refresh runs even when there are no filters, so registering always triggers a first
        // load.
        refresh()
    }

    /** Unregisters the receiver and cancels running requests once there are no observers left. */
    open fun unregister() {
        // Unregistering is skipped while observers remain, so callers can call it from any one
        // observer's teardown without stopping data for the others.
        if (!registered || hasObservers()) {
            return
        }
        registered = false

        receiver?.run {
            localBroadcastManager.unregisterReceiver(this)
        }

        // Cancels the requests still running on this instance's OAX.
        oax.cancel()
    }

    /** Set value and store the information that it has been set and not null. */
    public override fun setValue(value: T?) {
        valueSet = true
        // Once a non-null value has arrived this stays true, even if null is set later.
        nonNullValueSet = nonNullValueSet || value != null
        super.setValue(value)
    }
}
