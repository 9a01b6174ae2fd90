/*
 * Edits a Basket through an editable LiveData source: an update copies the current basket into a
 * builder, applies the caller's changes and saves the rebuilt result, and the source itself comes
 * from BasketDetailLoader.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.live.BasketDetailLoader
import app.live.OoiEditLiveData
import com.zendelix.sdk.objects.ooi.verbose.Basket

class BasketViewModel(application: Application) : AsyncDataViewModel<Basket, Basket.Builder>(application) {

    /**
     * Acts only once, on the next value the edit source delivers; a null basket skips the edit
     * entirely.
     */
    override fun updateBasket(block: Basket.Builder.(source: Basket) -> Unit) {
        editLiveData().observeForeverOnce { ooi ->
            ooi?.let {
                it.newBuilder()
                    .also {
                        it.block(ooi)
                        editLiveData().saveAndSet(it.build())
                    }
            }
        }
    }

    override fun createDataSource(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiEditLiveData<Basket> {
        return BasketDetailLoader(application, id, initialArgs)
    }
}
