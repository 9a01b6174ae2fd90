/*
 * Turns a list of occupancy alternatives into a data source that pages tours, each annotated with
 * its alternative's explanation. Both fetch methods collect the alternatives' route ids, load the
 * matching contents in one asynchronous call, and keep only tours, adding an
 * "occupancy_alternative_text" field. A Pager then serves pages from that in-memory list, fetching
 * nothing more per page. For parceling, the instance writes the superclass data followed by a
 * typed array of wrappers, and the parcel constructor reads them back in the same order.
 */
package app.occupancy

import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.occupancy.OccupancyAlternative
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.utils.parcelable.ParcelableUtils
import com.zendelix.sdk.utils.parcelable.stubs.OccupancyAlternativeWrapper

class OccupancyAlternativesSource : DataSource2 {

    /**
     * The order of this list sets the order of the ids and therefore of the paged results.
     */
    var alternatives: List<OccupancyAlternative>

    constructor(alternatives: List<OccupancyAlternative>) {
        this.alternatives = alternatives
    }

    /**
     * Must read in the same order as writeToParcel: superclass data first, then the wrapper array.
     */
    constructor(parcel: Parcel) : super(parcel) {
        val wrappers = parcel.createTypedArray(OccupancyAlternativeWrapper.CREATOR)
        alternatives = ParcelableUtils.asList(wrappers)
    }

    override fun getType() = DataSourceType.OCCUPANCY_ALTERNATIVES

    override fun fetchDetailed(
        oa: OAX?,
        pageSize: Int,
        maxCount: Int,
        cachingOptions: CachingOptions?,
        listener: ResultListener<Pager<OoiDetailed>?>
    ) {
        val ids = alternatives.map { it.routeId }

        // When oa is null no request is made and the listener is never called.
        oa?.contents()?.loadOois(ids)
            ?.async { details ->
                buildTourPage(this, ids, pageSize, maxCount, listener, details)
            }
    }

    override fun fetchSnippets(
        oa: OAX?,
        pageSize: Int,
        maxCount: Int,
        cachingOptions: CachingOptions?,
        listener: ResultListener<Pager<OoiSnippet>?>
    ) {
        val ids = alternatives.map { it.routeId }

        oa?.contents()?.loadOoiSnippets(ids)
            ?.async { snippets ->
                buildTourSnippetPage(this, ids, pageSize, maxCount, listener, snippets)
            }
    }

    /**
     * The alternatives are wrapped because they are written as a typed array of wrappers, which
     * the parcel constructor turns back into a list.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        val wrappers = alternatives.map { OccupancyAlternativeWrapper(it) }
        parcel.writeTypedArray(wrappers.toTypedArray(), flags)
    }

    companion object {
        @JvmField // for Java
        val CREATOR = object : Parcelable.Creator<OccupancyAlternativesSource> {
            override fun createFromParcel(source: Parcel): OccupancyAlternativesSource {
                /* Consume the leading type value */
                source.readInt()
                // Reading that int first leaves the parcel positioned where the superclass
                // constructor expects its own data.
                return OccupancyAlternativesSource(source)
            }

            override fun newArray(size: Int): Array<OccupancyAlternativesSource?> = arrayOfNulls(size)
        }

        /**
         * Pages the loaded tours, each annotated with the explanation of its occupancy alternative.
         */
        private fun buildTourPage(
            source: OccupancyAlternativesSource,
            routeIds: List<String>,
            pageSize: Int,
            maxCount: Int,
            listener: ResultListener<Pager<OoiDetailed>?>?,
            details: List<OoiDetailed>?
        ) {
            // Items that are not Tour are dropped. The explanation comes from the first
            // alternative whose routeId equals the tour id; with no match, null is set as the
            // field value.
            val tourDetails = details.orEmpty().mapNotNull { detail ->
                if (detail is Tour) {
                    detail.newBuilder()
                        .set(
                            "occupancy_alternative_text",
                            source.alternatives.find { it.routeId == detail.id }?.explanation
                        ).build()
                } else {
                    null
                }
            }

            // The pager pages through routeIds, and each page's ids are resolved against the
            // already-annotated list, not loaded again.
            val idProvider = Pager.createIdProvider(routeIds)
            val detailedProvider = Pager.DataProvider<OoiDetailed> { ids ->
                createTourRequest(tourDetails, ids)
            }

            val pager = Pager(pageSize, maxCount, pageSize, pageSize, detailedProvider, idProvider)
            listener?.onResult(pager)
        }

        private fun createTourRequest(details: List<OoiDetailed>, alternativeIds: List<String>): BaseRequest<List<OoiDetailed>> {
            // Results follow the order of the requested ids, and ids with no loaded tour are
            // skipped, so a page can be shorter than its id list. Example: requested [a, b, c]
            // with loaded tours [c, a] gives [a, c].
            return RequestFactory.createResultRequest(
                alternativeIds
                    .mapNotNull { alternativeId -> details.find { it.id == alternativeId } }
            )
        }

        /**
         * Pages the loaded tour snippets, each annotated with the explanation of its occupancy alternative.
         */
        private fun buildTourSnippetPage(
            source: OccupancyAlternativesSource,
            routeIds: List<String>,
            pageSize: Int,
            maxCount: Int,
            listener: ResultListener<Pager<OoiSnippet>?>?,
            snippets: List<OoiSnippet>?
        ) {
            // Works like the detailed path: non-tour snippets are dropped, and each tour snippet
            // is rebuilt with the explanation of the alternative whose routeId matches.
            val tourSnippets = snippets.orEmpty().mapNotNull { snippet ->
                if (snippet is TourSnippet) {
                    snippet.newBuilder()
                        .set(
                            "occupancy_alternative_text",
                            source.alternatives.find { it.routeId == snippet.id }?.explanation
                        )
                        .build() as TourSnippet
                } else {
                    null
                }
            }

            val idProvider = Pager.createIdProvider(routeIds)
            val detailedProvider = Pager.DataProvider<OoiSnippet> { ids ->
                snippetRequest(tourSnippets, ids)
            }

            val pager = Pager(pageSize, maxCount, pageSize, pageSize, detailedProvider, idProvider)
            listener?.onResult(pager)
        }

        private fun snippetRequest(snippets: List<OoiSnippet>, alternativeIds: List<String>): BaseRequest<List<OoiSnippet>> {
            // Keeps the requested id order and skips ids with no loaded snippet, so a page can be
            // shorter than its id list.
            return RequestFactory.createResultRequest(
                alternativeIds
                    .mapNotNull { alternativeId -> snippets.find { it.id == alternativeId } }
            )
        }
    }
}
