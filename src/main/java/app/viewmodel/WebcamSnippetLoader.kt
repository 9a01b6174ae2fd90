/*
 * Publishes the webcam snippets inside one bounding box. refreshData sends a map query limited to
 * that box, and deliverResult stores the async list, which may be null, as value.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class WebcamSnippetLoader(
    private val box: BoundingBox,
    application: Application,
) : BroadcastLiveData<List<OoiSnippet>?>(application, null) {

    override fun refreshData() {
        oax.map().loadWebcamSnippets(
            MapQuery.builder()
                .boundingBox(box)
                .build()
        ).async(::deliverResult)
    }

    private fun deliverResult(webcamSnippets: List<OoiSnippet>?) {
        value = webcamSnippets
    }
}
