/*
 * Downloads full-size images through Glide, saves each one to the gallery and publishes progress
 * through state. loadImages gives each id its own target, held in targets until the image is saved
 * or fails. Progress is counted as ids minus the targets still pending. Submitting a different
 * batch, or clearing the ViewModel, cancels the pending targets through clearTargets.
 */
package app.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.gallery.BitmapSaver
import com.bumptech.glide.request.target.Target
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class ImageDownloadViewModel(application: Application) : AndroidViewModel(application) {

  private val glide: GlideRequests = OAGlide.with(application)

  val state = MutableLiveData<DownloadState>()

  private val imageIds = mutableListOf<String>()
  private val targets = mutableListOf<Target<*>>()

  public override fun onCleared() {
    super.onCleared()

    clearTargets()
  }

  private fun clearTargets() {
    imageIds.clear()
    targets.forEach { glide.clear(it) }
    targets.clear()
  }

  fun loadImages(imageIds: List<String>) {
    // Re-use targets, if same images are re-submitted
    if (this.imageIds.containsAll(imageIds) && imageIds.containsAll(this.imageIds)) {
      // The two containsAll checks compare as sets, so [a, b] and [b, a, a] count as the same
      // batch, and in that case no new state is published.
      return
    }

    // Cancels the previous batch's pending Glide requests before the new ids replace the old ones.
    clearTargets()

    this.imageIds.addAll(imageIds)
    this.imageIds.forEach { imageId ->
      val target = object : SimpleTarget<Bitmap>() {
        override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
          // The gallery file name is the image id with ".jpg" appended.
          BitmapSaver.saveImageToGallery(getApplication(), bitmap, "$imageId.jpg")

          // Remove this target from the reference list
          targets.remove(this)

          publishState()
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
          // Remove this target from the reference list
          targets.remove(this)

          publishState()
        }
      }

      targets.add(glide.asBitmap()
        .load(OAImage.builder(imageId).original().build())
        .into(target))
    }

    publishState()
  }

  private fun publishState() {
    // With 3 ids and 2 targets still pending, this gives busy=true, doneCount=1, totalCount=3.
    state.value = DownloadState(targets.isNotEmpty(), imageIds.size - targets.size, imageIds.size)
  }

  class DownloadState(val busy: Boolean, val doneCount: Int, val totalCount: Int) {
  }

}
