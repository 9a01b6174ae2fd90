/*
 * Callback carrying relation strings, which may be null, with the ImageSnippet relations that were
 * requested.
 */
package ui.widgets

import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet

interface RelationsCallback {
    fun onRelationsUpdated(relations: List<String?>, requestedRelations: List<ImageSnippet.Relation>)
}
