/*
 * Each refresh requests a shareable track statistics image for the given query, size, subject and
 * message, hands the image and size to the view model, then publishes the image.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.filter.TrackStatsFilterQuery
import com.zendelix.sdk.objects.community.share.ShareableImage

class ShareableTrackStatsLiveData(
    private val query: TrackStatsFilterQuery,
    private val imageSize: ShareableImage.Size,
    private val subject: String?,
    private val message: String?,
    private val viewModel: UserStatsViewModel, application: Application
) : BroadcastLiveData<ShareableImage?>(application) {

    override fun refreshData() {
        oax.community().share().shareableTrackStats(query, imageSize, subject, message)
            .async { image ->
                viewModel.applyShareableImage(image)
                viewModel.applyImageSize(imageSize)
                value = image
            }
    }

}
