package app.viewmodel

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.Observer
import app.extensions.observeForeverOnce
import app.gallery.BitmapSaver
import app.viewmodel.ShareViewModel.ShareResult
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.showcase.AdBannerUtils.SharedItem
import n5.i_2
import o5.d_2
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Writes the loaded bitmap to a fixed cache path, so each share overwrites the previous image
 * file.
 */
class ShareFileTarget(
        context: Context,
        model: ShareViewModel,
        uuid: String?,
        item: SharedItem
) : i_2<Bitmap>() {

    private val context = context
    private val model = model
    private val uuid = uuid
    private val item = item

    override fun i(resource: Bitmap, transition: d_2<in Bitmap>?) {
        try {
            val iconStream: InputStream = StreamUtils.bitmapAsInputStream(resource, false)
            val cacheDir: File = File(context.cacheDir, "share")
            val imageFile: File = File(cacheDir, "share.jpg")
            StreamUtils.writeStreamToFile(iconStream, imageFile)

            // The success result is posted only once the shareable has loaded; its URL may be
            // null.
            model.loadShareable(uuid).observeForeverOnce(Observer { value: ShareableObject? ->
                model.resultLiveData
                        .setValue(ShareResult(ShareResult.State.SUCCESS, imageFile, item, value?.url))
            })

        } catch (e: IOException) {
            // Errors carry no file and no item, so observers cannot tell which item failed.
            e.printStackTrace()
            // Notify the model
            model.resultLiveData
                    .setValue(ShareResult(ShareResult.State.ERROR, null, null))
        }

    }
}

class ImageSaveTarget(
        context: Context,
        model: ShareViewModel,
        item: SharedItem
) : i_2<Bitmap>() {

    private val context = context
    private val model = model
    private val item = item

    override fun i(resource: Bitmap, transition: d_2<in Bitmap>?) {
        try {
            // A false return from the saver is reported the same way as an I/O error.
            if (BitmapSaver.save(context, resource)) {
                model.resultLiveData
                        .setValue(ShareResult(ShareResult.State.SUCCESS, null, item))
            } else {
                model.resultLiveData
                        .setValue(ShareResult(ShareResult.State.ERROR, null, null))
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // Notify the model
            model.resultLiveData
                    .setValue(ShareResult(ShareResult.State.ERROR, null, null))
        }

    }
}
