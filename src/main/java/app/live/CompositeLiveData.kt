/*
 * Combines several LiveData sources into one value held by an internal mediator. Observers,
 * getValue and the observer checks all go to the mediator, while setValue and postValue write both
 * to this object and to the mediator. Each source is added with a callback that usually sets the
 * combined value, and is also kept in a list so that register, unregister, refreshSources and
 * reloadSources reach every source that is a BroadcastLiveData. The object's own refresh does
 * nothing.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

open class CompositeLiveData<T>(application: Application, intentFilters: Array<IntentFilter>? = null) : BroadcastLiveData<T>(application, intentFilters) {

    private val mediator = ActiveStateLiveData<T>(::dispatchActiveState)
    private val sources = mutableListOf<LiveData<*>>()
    /**
     * Cleared while the mediator reports an active-state change, so the onActive and onInactive
     * calls made from that callback do not dispatch back to the mediator.
     */
    private var dispatchEnabled = true

    private fun dispatchActiveState(active: Boolean) {
        dispatchEnabled = false
        if (active) {
            onActive()
        } else {
            onInactive()
        }
        dispatchEnabled = true
    }

    /**
     * Loading is left to the sources; refreshSources or reloadSources reload them.
     */
    override fun refresh() {
        // Do nothing
    }

    override fun getValue(): T? {
        return mediator.value
    }

    override fun hasActiveObservers(): Boolean {
        return mediator.hasActiveObservers()
    }

    override fun hasObservers(): Boolean {
        return mediator.hasObservers()
    }

    override fun register() {
        sources.forEach { source ->
            (source as? BroadcastLiveData<*>)?.run { register() }
        }
    }

    override fun unregister() {
        sources.forEach { source ->
            (source as? BroadcastLiveData<*>)?.run { unregister() }
        }
    }

    /**
     * A source added twice lands twice in the list, so register runs on it twice;
     * BroadcastLiveData.register returns early once registered.
     */
    fun <S> addSource(source: LiveData<S>, onChanged: (t: S?) -> Unit) {
        mediator.addSource(source, onChanged)
        sources.add(source)
    }

    fun refreshSources() {
        sources.forEach { source ->
            (source as? BroadcastLiveData<*>)?.run { refresh() }
        }
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        mediator.observe(owner, observer)
    }

    override fun observeForever(observer: Observer<in T>) {
        mediator.observeForever(observer)
    }

    override fun onActive() {
        if (dispatchEnabled) mediator.dispatchActive()
    }

    override fun onInactive() {
        if (dispatchEnabled) mediator.dispatchInactive()
    }

    fun reloadSources() {
        sources.forEach { source ->
            (source as? BroadcastLiveData<*>)?.reload()
        }
    }

    override fun postValue(value: T?) {
        super.postValue(value)
        mediator.postValue(value)
    }

    override fun removeObserver(observer: Observer<in T>) {
        mediator.removeObserver(observer)
    }

    override fun removeObservers(owner: LifecycleOwner) {
        mediator.removeObservers(owner)
    }

    fun <S> removeSource(source: LiveData<S>) {
        mediator.removeSource(source)
        sources.remove(source)
    }

    override fun setValue(value: T?) {
        super.setValue(value)
        mediator.value = value
    }
}
