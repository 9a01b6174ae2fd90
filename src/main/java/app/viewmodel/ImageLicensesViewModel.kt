/*
 * Lazily creates a single image license source, reloads it on request and unregisters it when the
 * view model is cleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

class ImageLicensesViewModel(application: Application) : AndroidViewModel(application) {

    private var imageLicenses: BroadcastLiveData<List<PlatformDataObject>>? = null

    override fun onCleared() {
        super.onCleared()

        imageLicenses?.unregister()
    }

    /**
     * Later calls return the first source, so every caller observes the same data.
     */
    fun getImageLicenses(): LiveData<List<PlatformDataObject>> {
        if (imageLicenses != null) return imageLicenses!!

        val liveData = ImageLicensesLiveData(getApplication())
        imageLicenses = liveData
        liveData.register()

        return liveData
    }

    /**
     * Does nothing until getImageLicenses has created the source.
     */
    fun reload() {
        imageLicenses?.refreshData()
    }

    private class ImageLicensesLiveData(application: Application) : BroadcastLiveData<List<PlatformDataObject>>(application) {
        override fun refreshData() {
            oax.platformData().loadImageLicenses().async { result ->
                setValue(result)
            }
        }
    }
}
