/*
 * Answers OoiSource lookups from the two lists given at construction, scanning them on each call.
 * Results are wrapped by RequestFactory.createResultRequest, with a missing snippet or segment
 * passed in as a NoResultException rather than thrown.
 */
package app.map

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class InMemoryOoiSource(val snippets: List<OoiSnippet>, val segments: List<Segment>) : OoiSource {
    override fun getSnippet(id: String): BaseRequest<OoiSnippet> {
        val snippet = snippets.firstOrNull { it.id == id }
        if (snippet != null) {
            return RequestFactory.createResultRequest(snippet)
        } else {
            return RequestFactory.createResultRequest(NoResultException("Snippet with id $id not found"))
        }
    }

    override fun getSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>> {
        // Unknown ids are skipped silently; the result keeps the order of snippets, not of ids.
        val result = snippets.filter { ids.contains(it.id) }
        return RequestFactory.createResultRequest(result)
    }

    override fun getSegment(id: String): BaseRequest<Segment> {
        // A segment matches by its own id or by its OOI's id; the first match in list order wins.
        val segment = segments.firstOrNull { it.id == id || it.meta?.ooi?.id == id }
        if (segment != null) {
            return RequestFactory.createResultRequest(segment)
        } else {
            return RequestFactory.createResultRequest(NoResultException("Segment with id $id not found"))
        }
    }

    override fun hasSegment(id: String): Boolean {
        val segment = segments.firstOrNull { it.id == id || it.meta?.ooi?.id == id }
        return segment != null
    }

    override fun hasSnippet(id: String): Boolean {
        val snippet = snippets.firstOrNull { it.id == id }
        return snippet != null
    }

    override fun hasAnySnippet(ids: List<String>): Boolean {
        // The set avoids rescanning ids for every snippet.
        val idSet = ids.toSet()
        val snippet = snippets.firstOrNull { idSet.contains(it.id) }
        return snippet != null
    }
}
