/*
 * Prepares shared content: two Glide bitmap targets report their outcome through
 * ShareViewModel.resultLiveData. One writes the image to the share cache file and waits for the
 * ooi's share link, the other saves the image to the gallery. ShareViewModel keeps one share-link
 * live data per ooi id and cancels its client's requests when cleared.
 */
package app.viewmodel

import android.content.Context
import com.zendelix.sdk.OAX
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LiveData
import androidx.lifecycle.AndroidViewModel
import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.Observer
import app.extensions.observeForeverOnce
import app.gallery.BitmapSaver
import app.viewmodel.ShareViewModel.ShareResult
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.showcase.AdBannerUtils.SharedItem
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.IOException
import java.io.InputStream

class ShareFileTarget(
        context: Context,
        model: ShareViewModel,
        uuid: String?,
        item: SharedItem
) : SimpleTarget<Bitmap>() {

    private val context = context
    private val model = model
    private val uuid = uuid
    private val item = item

    /**
     * The image always goes to the same cache path, so each share overwrites the previous file.
     * SUCCESS is posted from the observer of loadShareable, with a null url when the link came
     * back null.
     */
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        try {
            val iconStream: InputStream = StreamUtils.bitmapAsInputStream(resource, false)
            val cacheDir: File = File(context.cacheDir, "share")
            val imageFile: File = File(cacheDir, "share.jpg")
            StreamUtils.writeStreamToFile(iconStream, imageFile)

            model.loadShareable(uuid).observeForeverOnce(Observer { value: ShareableObject? ->
                model.resultLiveData
                        .setValue(ShareResult(ShareResult.State.SUCCESS, imageFile, item, value?.url))
            })

        } catch (e: IOException) {
            // Any write failure posts ERROR with no file and no item.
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
) : SimpleTarget<Bitmap>() {

    private val context = context
    private val model = model
    private val item = item

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        try {
            // A false return is treated like an exception: ERROR with no item.
            if (BitmapSaver.saveImageToGallery(context, resource)) {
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

/**
 * Sharing an ooi: its share link, and the result of preparing a shared image (written by the
 * targets in ShareViewModel.kt).
 */
class ShareViewModel(application: Application) : AndroidViewModel(application) {

    /** What is shared where: the target app and the link to the content. */
    class ShareData(val sharedItem: SharedItem?, val contentUrl: String?)

    /**
     * JvmOverloads gives Java callers a constructor without url, which then defaults to null.
     */
    class ShareResult @JvmOverloads constructor(val state: State, val file: File?, val item: SharedItem?, val url: String? = null) {
        enum class State { SUCCESS, ERROR }
    }

    private val oax = OAX(application)
    /**
     * Cache of link live data keyed by ooi id; failed loads are removed, so a later call retries.
     */
    private val links = mutableMapOf<String, MutableLiveData<ShareableObject?>>()

    val resultLiveData = MutableLiveData<ShareResult?>()

    /** The share link of the ooi [id]; null in the live data when it could not be loaded. */
    fun loadShareable(id: String?): LiveData<ShareableObject?> {
        // A null id gets a new live data that already holds null and is not cached.
        val key = id ?: return MutableLiveData(null)
        // Repeat calls for one id share one live data and one request; two calls for "a" made
        // before the reply both get the same instance.
        links[key]?.let { return it }
        return MutableLiveData<ShareableObject?>().also { data ->
            links[key] = data
            oax.communityX().share().link(key).async {
                // A null result leaves the cache, so the next call requests the link again, but
                // the null is still delivered to current observers.
                if (it == null) links.remove(key)
                data.value = it
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels this model's pending requests, such as link loads started by loadShareable.
        oax.cancel()
    }
}
