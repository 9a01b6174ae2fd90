package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.live.OoiEditLiveData
import app.live.RevertableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * Loads one ooi of type [T] into an [OoiEditLiveData], applies edits through builders of type [V],
 * saves or deletes it and reports where the editor should go next as a [CloseAction].
 * Subclasses create the live data in one of the create hooks and may replace the edit hook.
 */
abstract class AsyncDataViewModel<T : OoiDetailed, V : OoiDetailedBuilder<V, T>>(application: Application) :
    AndroidViewModel(application) {

    enum class CloseAction { CLOSE_SAVED, CLOSE_DELETED, PREVIEW, EDIT_GEOMETRY }

    private var store: OoiEditLiveData<T>? = null

    val oax: OAX by lazy { OAX(application) }

    val loading = MutableLiveData(false)
    val busyState: LiveData<Boolean> get() = loading
    val isLoading: Boolean get() = loading.value == true

    val closeAction = MutableLiveData<CloseAction?>()
    val navigationEvents: LiveData<CloseAction?> get() = closeAction

    private var shownOnMap = false

    fun oax(): OAX = oax
    fun isBusyLiveData(): MutableLiveData<Boolean> = loading

    @get:JvmName("dataLiveData")
    val data: OoiEditLiveData<T> get() = checkNotNull(store) { "loadDetailed was not called" }
    val detailedData: LiveData<T> get() = data
    val liveData: OoiEditLiveData<T> get() = data
    val source: OoiEditLiveData<T> get() = data
    fun getData(): OoiEditLiveData<T> = data
    fun data(): OoiEditLiveData<T> = data
    fun liveData(): OoiEditLiveData<T> = data
    fun editLiveData(): OoiEditLiveData<T> = data
    fun currentTrack(): OoiEditLiveData<T> = data
    fun trackLiveData(): OoiEditLiveData<T> = data
    fun originalTrackLiveData(): OoiEditLiveData<T> = data

    val isNewItem: Boolean get() = store?.ooiId == null
    fun isEditingExisting(): Boolean = !isNewItem
    val isDataLoaded: Boolean get() = store?.value != null
    val isReadOnly: Boolean get() = store?.value?.meta?.permissions?.let { !it.contains(com.zendelix.sdk.objects.ooi.Permission.UPDATE) } ?: false

    /**
     * Creates and registers the live data for [id] (null for a new item) once; the fragment
     * arguments may carry "initial_args" for a new item.
     */
    fun loadDetailed(id: String?, fragmentArgs: Bundle?) {
        if (store != null) return
        store = loadTrack(getApplication(), id, fragmentArgs, fragmentArgs?.getBundle("initial_args")).also { it.register() }
    }

    // Create hooks: subclasses override one of them; each default hands on to the next.
    open fun loadTrack(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiEditLiveData<T> =
        createEditLiveData(application, id, fragmentArgs, initialArgs)

    open fun createEditLiveData(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiEditLiveData<T> =
        createLiveData(application, id, fragmentArgs, initialArgs)

    open fun createLiveData(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiEditLiveData<T> =
        createLoader(application, id, fragmentArgs, initialArgs)

    open fun createLoader(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiEditLiveData<T> =
        createSource(application, id, fragmentArgs, initialArgs)

    open fun createSource(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiEditLiveData<T> =
        createDataSource(application, id, fragmentArgs, initialArgs)

    open fun createDataSource(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiEditLiveData<T> =
        throw IllegalStateException("${javaClass.simpleName} creates no live data")

    // Edit hooks: callers use any of these names; the defaults end in a builder of the current value.
    open fun edit(block: V.(T) -> Unit) = update(block)

    open fun update(block: V.(T) -> Unit) = updateBasket(block)

    open fun updateBasket(block: V.(T) -> Unit) = updateCurrentTrack(block)

    open fun updateCurrentTrack(block: V.(T) -> Unit) {
        observeForeverOnce(data) { current ->
            current ?: return@observeForeverOnce
            @Suppress("UNCHECKED_CAST")
            val builder = current.newBuilder() as V
            builder.block(current)
            data.saveAndSet(builder.build())
        }
    }

    fun updateDetailed(block: V.(T) -> Unit) = edit(block)

    /** Returns a copy of [current] that may be synced, or null when it can be synced as it is. */
    open fun prepareForSync(current: T): T? = null

    fun hasChanges(): Boolean = store?.isPending == true

    fun navigate(action: CloseAction) {
        if (action != CloseAction.CLOSE_SAVED) {
            closeAction.value = action
            return
        }
        val store = data
        store.value?.let { current -> prepareForSync(current)?.let { store.saveAndSet(it) } }
        if (!store.canSave()) {
            // Edits that can't be saved (a required field missing) keep the editor open; only an
            // editor without changes closes, as there is nothing to store.
            if (!hasChanges()) closeAction.value = action
            return
        }
        loading.value = true
        store.saveData {
            loading.postValue(false)
            if (shownOnMap) store.value?.let { RepositoryManager.instance(getApplication()).myMap.addOoi(it).async(null) }
            closeAction.postValue(action)
        }
    }

    fun close(action: CloseAction) = navigate(action)

    fun resetCloseAction() {
        closeAction.value = null
    }

    fun finishGeometryEdit() = resetCloseAction()

    fun delete() {
        val store = data
        loading.value = true
        @Suppress("UNCHECKED_CAST")
        (store as RevertableLiveData<T?>).saveAndSet(null)
        store.saveData {
            loading.postValue(false)
            closeAction.postValue(CloseAction.CLOSE_DELETED)
        }
    }

    fun reset() {
        store?.reset()
    }

    fun discardChanges() {
        store?.restore()
    }

    open fun onRefresh() {
        store?.refreshData()
    }

    fun reload() = onRefresh()

    fun refresh() = onRefresh()

    fun isShownOnMap(): Boolean = shownOnMap

    fun setShownOnMap(shown: Boolean) {
        shownOnMap = shown
    }

    fun addImage(image: Image) {
        data.addImage(image)
    }

    fun removeImage(image: Image) {
        data.removeImage(image)
    }

    fun updateImage(image: Image) {
        data.attachImage(image)
    }

    /** Creates an image for [uri] for the loaded ooi; null when it has no id yet. */
    fun loadImage(uri: String, callback: (Image?) -> Unit) {
        observeForeverOnce(data) { callback(data.newImage(uri)) }
    }

    fun importImage(uri: String, callback: (Image?) -> Unit) = loadImage(uri, callback)

    protected fun <X> observeForeverOnce(liveData: LiveData<X>, observer: Observer<X>) {
        liveData.observeForever(object : Observer<X> {
            override fun onChanged(value: X) {
                liveData.removeObserver(this)
                observer.onChanged(value)
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        store?.unregister()
    }

    companion object {
        /** The types that have an editor backed by this view model. */
        val supportedTypes: Set<OoiType> = setOf(
            OoiType.TOUR, OoiType.TRACK, OoiType.POI, OoiType.GASTRONOMY, OoiType.CONDITION, OoiType.COMMENT,
            OoiType.BASKET, OoiType.FACILITY, OoiType.TASK, OoiType.IMAGE, OoiType.SOCIAL_GROUP, OoiType.TEAM_ACTIVITY,
        )
    }
}
