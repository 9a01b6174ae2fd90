/*
 * Edit view model for a facility whose data comes from a FacilityDetailViewModel source. Edits and
 * document changes wait on the source through observeForeverOnce before acting, so they run
 * against delivered data. Edits copy the current facility into a builder, let the caller change it
 * and save the result back.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.live.FacilityDetailViewModel
import app.live.OoiEditLiveData
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility

class FacilityLoader(application: Application) :
    AsyncDataViewModel<Facility, Facility.Builder>(application) {

    override fun createSource(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?,
    ): OoiEditLiveData<Facility> {
        return FacilityDetailViewModel(application, id, initialArgs)
    }

    /**
     * Does nothing when the delivered facility is null; otherwise the caller's block gets a fresh
     * builder plus the current facility to read from.
     */
    override fun edit(block: Function2<Facility.Builder, Facility, Unit>) {
        source.observeForeverOnce { ooi ->
            if (ooi == null) return@observeForeverOnce

            val builder = ooi.newBuilder()
            block(builder, ooi)
            source.saveAndSet(builder.build())
        }
    }

    /**
     * The document helpers act only when source is a FacilityDetailViewModel; for any other source
     * fetchUri never calls its callback.
     */
    fun addDocument(document: Document) {
        (source as? FacilityDetailViewModel)?.let { source ->
            source.observeForeverOnce { _ ->
                source.addDocument(document)
            }
        }
    }

    fun removeDocument(document: Document) {
        (source as? FacilityDetailViewModel)?.let { source ->
            source.observeForeverOnce { _ ->
                source.removeDocument(document)
            }
        }
    }

    fun fetchUri(uri: String, callback: (Document?) -> Unit) {
        (source as? FacilityDetailViewModel)?.let { source ->
            source.observeForeverOnce { _ ->
                callback(source.newDocumentItem(uri))
            }
        }
    }

    fun refreshFacility() {
        source.resetOoiId()
    }
}
