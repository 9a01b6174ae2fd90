package app.live

import androidx.lifecycle.MediatorLiveData

class ActiveStateLiveData<T>(
    private val onActiveChangedCallback: (Boolean) -> Unit
) : MediatorLiveData<T>() {

    // Runs the base activation without notifying the callback.
    fun dispatchActive() {
        super.onActive()
    }

    // Runs the base deactivation without notifying the callback.
    fun dispatchInactive() {
        super.onInactive()
    }

    /**
     * The callback runs after the base activation, so it sees the already updated state. It is not
     * invoked by dispatchActive or dispatchInactive.
     */
    override fun onActive() {
        super.onActive()
        onActiveChangedCallback(true)
    }

    override fun onInactive() {
        super.onInactive()
        onActiveChangedCallback(false)
    }

}
