/*
 * Serves a list of images, first exactly as given and then with entries upgraded to the detailed
 * objects a pager fetches by id. The result is one CompositeLiveData, created on the first
 * loadImages call. Every later call returns that same loader whatever list it is passed, and
 * onCleared unregisters it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.CompositeLiveData
import app.live.OoiPagerViewModel
import app.occupancy.DataSource2
import app.occupancy.IdListSource
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils

class ImagesViewModel(application: Application) : AndroidViewModel(application) {
  private var imageLoader: CompositeLiveData<List<Image>>? = null

  public override fun onCleared() {
    super.onCleared()
    imageLoader?.unregister()
  }

  fun loadImages(images: List<Image>): LiveData<List<Image>> {
    imageLoader?.let { return it }

    val pager: DataSource2 = IdListSource(CollectionUtils.asIdList(images))
    pager.setStartIndex(images.size)

    val ooiPagerViewModel = OoiPagerViewModel(getApplication(), images.size, pager)

    val mergedImages = CompositeLiveData<List<Image>>(getApplication()).also {
      imageLoader = it
    }

    // Set the initial values to display through the pager before sources added
    mergedImages.value = images

    mergedImages.addSource(ooiPagerViewModel) { ooiPage ->
      val ooiList: List<OoiDetailed> = ooiPage?.allElements ?: return@addSource

      // Merge
      // 1 - the image list from start
      // 2 - the pager of detailed information
      val imageList = images.map { image ->
        ooiList
          .firstOrNull { ooi -> ooi.id == image.id }
          ?.let { ooi -> ooi as? Image }
          ?: image
      }

      mergedImages.value = imageList
    }
    mergedImages.register()

    return mergedImages
  }
}
