/*
 * Builds the editable image live data for a detail screen and applies edits to its image.
 * createLiveData copies the initial args and passes an image from the fragment args only outside
 * standalone mode; update observes the live data through observeForeverOnce, rebuilds the image
 * with the caller's block and saves it.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.live.ImageDetailLiveData
import app.live.OoiEditLiveData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils

class ImageDetailViewModel(application: Application) : AsyncDataViewModel<Image, Image.Builder>(application) {

    override fun createLiveData(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiEditLiveData<Image> {
        val args = Bundle()
        initialArgs?.let { args.putAll(initialArgs) }

        // A missing standalone_mode flag counts as true, so an initial image is read only when the
        // flag is explicitly false.
        val initialImage = if (fragmentArgs != null &&
            !fragmentArgs.getBoolean("standalone_mode", true)
        ) {
            BundleUtils.getImage(fragmentArgs, "image")
        } else {
            null
        }

        return ImageDetailLiveData(application, id, initialImage, args)
    }

    override fun update(block: (Image.Builder, Image) -> Unit) {
        observeForeverOnce(liveData) { image ->
            if (image == null) {
                return@observeForeverOnce
            }

            image.newBuilder()
                .apply {
                    block(this, image)
                }
                .also {
                    liveData.saveAndSet(it.build())
                }
        }
    }
}
