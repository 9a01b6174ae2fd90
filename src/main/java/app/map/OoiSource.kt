/*
 * Lookup of snippets and segments by id: fetches return requests, while the has-checks answer at
 * once as booleans.
 */
package app.map

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

interface OoiSource {
    fun getSnippet(id: String): BaseRequest<OoiSnippet>
    fun getSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>>
    fun getSegment(id: String): BaseRequest<Segment>
    fun hasSegment(id: String): Boolean
    fun hasSnippet(id: String): Boolean
    fun hasAnySnippet(ids: List<String>): Boolean
}
