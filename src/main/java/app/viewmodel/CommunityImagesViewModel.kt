package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * A ViewModel class for retrieving images of an ooi.
 *
 * Instances of this class hold the data without knowing any UI details,
 * in that sense part of the MVVM (Model-View-ViewModel) architecture pattern.
 *
 * The LiveData holding the images will only be initialized if requested,
 * then persist until the ViewModel is cleared.
 */
class CommunityImagesViewModel(application: Application) : AndroidViewModel(application) {

    private class ImagesSource(
        application: Application,
        private val objectId: String,
        private val invalidateOnCreation: Boolean
    ) : BroadcastLiveData<List<Image>>(application) {
        override fun refreshData() {
            // Bypasses the cache only on the first load and only when requested; later refreshes
            // triggered by the source use normal caching.
            fetchImages(value == null && invalidateOnCreation)
        }

        override fun refresh() {
            fetchImages(true)
        }

        private fun fetchImages(forceRefresh: Boolean) {
            // The UPDATE policy with a max stale of -1 forces a reload; null keeps the default
            // caching.
            val caching: CachingOptions? = if (forceRefresh) {
                CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .maxStale(-1)
                    .build()
            } else {
                null
            }

            // Only the first block of community images is requested, newest first by creation
            // date.
            oax()
                .contents()
                .related()
                .findOois(
                    RelatedQuery.builder()
                        .id(objectId)
                        .type(RelatedQuery.Type.COMMUNITY_IMAGES)
                        .count(Constants.ooiRequestBlockSize(DisplayOption.SNIPPET))
                        .startIndex(0)
                        .sortBy(RelatedQuery.SortBy.CREATED_AT)
                        .build(),
                    caching
                )
                .async { applyImages(it) }
        }

        private fun applyImages(ooiDetailedList: List<OoiDetailed>?) {
            // A null response yields a null value; any item that is not an Image is dropped.
            val imagesList = ooiDetailedList?.let {
                ooiDetailedList.mapNotNull { it as? Image }
            }

            value = imagesList
        }
    }

    private var imagesSource: BroadcastLiveData<List<Image>>? = null

    override fun onCleared() {
        super.onCleared()
        imagesSource?.unregister()
    }

    /**
     * Returns the community images of the given ooi, creating the source on first use.
     */
    fun loadImages(id: String, forceRefreshOnInitialLoad: Boolean): LiveData<List<Image>> {
        imagesSource?.let { return it }

        val imagesWrapper = ImagesSource(getApplication(), id, forceRefreshOnInitialLoad)
        imagesWrapper.register()
        imagesSource = imagesWrapper

        return imagesWrapper
    }

    /**
     * Reloads the images, bypassing the cache.
     */
    fun refreshImages() {
        imagesSource?.let { it.refresh() }
    }

    /**
     * Makes sure loading is initiated.
     */
    fun ensureLoaded() {
        imagesSource?.let { it.refreshData() }
    }
}
