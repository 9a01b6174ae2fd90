/*
 * Publishes the protected areas related to one snippet. refreshData queries related contents by
 * the snippet's id, restricted to the PROTECTED_AREA type, and deliverResult stores the async list
 * as value.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class RelatedAreaLoader(
    private val snippet: OoiSnippet,
    application: Application,
) : BroadcastLiveData<List<OoiSnippet>>(application, null) {

    override fun refreshData() {
        oax.contents().related().findOois(
            RelatedQuery.builder()
                .id(snippet.id)
                .types(RelatedQuery.Type.PROTECTED_AREA)
                .build()
        ).async(::deliverResult)
    }

    private fun deliverResult(relatedProtectedAreas: List<OoiSnippet>) {
        value = relatedProtectedAreas
    }
}
