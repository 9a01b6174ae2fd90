/*
 * Supplies an editable Image for a detail screen, either loaded by id or held as an object passed
 * in. With a held object, refreshData posts that object and canSave only checks that a value
 * exists. For a held object, saveData queues the callback and calls reset instead of saving.
 * Without one, each of these defers to OoiEditLiveData. imageFilters picks the reload broadcasts:
 * none for a held object, those for the one id in images and foreign images, or every image
 * otherwise.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class ImageDetailLiveData(
    application: Application,
    ooiId: String?,
    imageObject: Image?,
    initialArgs: Bundle?
) : OoiEditLiveData<Image>(
    application,
    RepositoryManager.instance(application).images,
    RepositoryManager.instance(application).foreignImages,
    ooiId,
    initialArgs,
    imageFilters(ooiId, imageObject)
) {

    private val image: Image? = imageObject

    override fun canSave(): Boolean {
        return if (image == null) super.canSave() else value != null
    }

    override fun saveData(triggerSync: Boolean, ignoreDatabaseUpdateCallback: Boolean, callback: (() -> Unit)?) {
        if (image == null) {
            super.saveData(triggerSync, ignoreDatabaseUpdateCallback, callback)
            return
        }

        // For a held object nothing is written; the callback only goes into pendingCallbacks
        // before reset().
        callback?.let { pendingCallbacks.add(it) }
        reset()
    }

    override fun refreshData() {
        // The return inside also leaves refreshData, so super.refreshData() runs only when no
        // object is held.
        image?.also {
            postValue(it)
            return
        }

        super.refreshData()
    }

    /**
     * Applies block to a fresh builder made from data and returns the built result, which the
     * caller uses in place of data.
     */
    override fun applyChanges(data: Image, block: OoiDetailedBuilder<*, *>.() -> Unit): Image {
        // Return changed object
        return data.newBuilder().also { block(it) }.build()
    }
}


private fun imageFilters(ooiId: String?, image: Image?): Array<IntentFilter> {
    // No loader if this holds a single image object
    if (image != null) {
        return arrayOf()
    }

    if (ooiId != null) {
        val images = Repository.Type.IMAGES
        val foreignImages = Repository.Type.FOREIGN_IMAGES

        return arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(images, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(images, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(foreignImages, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(foreignImages, ooiId)
        )
    }

    val images = Repository.Type.IMAGES

    // With neither an object nor an id, the wildcard filters react to an update or delete of any
    // image.
    return arrayOf(
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
        Repository.Broadcast.createUpdateIntentFilterFor(images, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(images, "*")
    )
}
