/*
 * Answers snippet queries from an OoiDataSource through the OoiSource interface, passing list
 * lookups and presence checks straight through. Single snippets reuse the list request, and
 * segments are never available from this source.
 */
package app.map

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

internal class MyMapDataQueryResultProvider(private val dataSource: OoiDataSource) : OoiSource {

    /**
     * The one-element list request is wrapped by RequestFactory into a request for a single
     * result.
     */
    override fun getSnippet(id: String): BaseRequest<OoiSnippet> {
        return RequestFactory.createSingleResultRequest(
            dataSource.getSnippets(listOf(id))
        )
    }

    override fun getSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>> {
        return dataSource.getSnippets(ids)
    }

    override fun hasSnippet(id: String): Boolean {
        return dataSource.hasSnippet(id)
    }

    override fun hasAnySnippet(ids: List<String>): Boolean {
        return dataSource.hasAnySnippet(ids)
    }

    /**
     * Every segment request fails with a NoResultException, in line with hasSegment always
     * returning false.
     */
    override fun getSegment(id: String): BaseRequest<Segment> {
        return RequestFactory.createResultRequest(
            NoResultException("MyMapDataQueryResultProvider does not support segment querying")
        )
    }

    override fun hasSegment(id: String): Boolean = false

}
