/*
 * Edit view model for gastronomy entries backed by a GastronomyDetailLoader. edit copies the
 * delivered entry into a builder, applies the caller's block and saves the built result through
 * saveAndSet.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.live.GastronomyDetailLoader
import app.live.OoiEditLiveData
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy

class GastronomyLoader(application: Application) :
    AsyncDataViewModel<Gastronomy, Gastronomy.Builder>(application = application) {

    override fun createSource(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?,
    ): OoiEditLiveData<Gastronomy> {
        // The loader always gets a non-null bundle: a copy of initialArgs, or an empty one when
        // none were given; fragmentArgs is not used.
        val extras = Bundle()
        if (initialArgs != null) extras.putAll(initialArgs)

        return GastronomyDetailLoader(application, id, extras)
    }

    override fun edit(block: Function2<Gastronomy.Builder, Gastronomy, Unit>) {
        source.observeForeverOnce { ooi ->
            if (ooi == null) return@observeForeverOnce

            val builder = ooi.newBuilder()
            block(builder, ooi)
            source.saveAndSet(builder.build())
        }
    }
}
