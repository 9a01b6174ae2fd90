/*
 * Supplies the POI loader for an edit screen and applies edits by rebuilding the current POI with
 * a builder and saving the result.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.live.OoiEditLiveData
import app.live.PoiDetailLiveData
import com.zendelix.sdk.objects.ooi.verbose.Poi
import app.extensions.observeForeverOnce

class PoiEditViewModel(application: Application) : AsyncDataViewModel<Poi, Poi.Builder>(
    application
) {

    override fun edit(block: (Poi.Builder, Poi) -> Unit) {
        // Waits for a single emission, and a null POI does nothing. Otherwise the block edits a
        // builder copied from the POI, gets the unchanged POI for reference, and the built result
        // is saved and set.
        observeForeverOnce(editLiveData()) { poi ->
            poi ?: return@observeForeverOnce

            poi.newBuilder()
                .also { block(it, poi) }
                .let { editLiveData().saveAndSet(it.build()) }
        }
    }

    /** Saves the pending changes, if any can be saved, without closing the editor. */
    fun smartSave() {
        if (data.canSave()) data.saveData()
    }

    fun resetAndRefresh() {
        reset()
        editLiveData().resetOoiId()
    }

    override fun createLoader(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditLiveData<Poi> {
        // initialArgs is copied into a new Bundle, so the loader never holds the caller's bundle.
        // A null initialArgs gives an empty one.
        val segmentsBundle = initialArgs
            ?.let {
                Bundle().apply {
                    putAll(it)
                }
            }

        return PoiDetailLiveData(application, id, segmentsBundle ?: Bundle())
    }
}
