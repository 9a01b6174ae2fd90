package ui.widgets

import app.models.Relations

/**
 * Receives the updated relation values together with the relations that were requested.
 */
interface RelationsCallback {
    fun onRelationsUpdated(relations: List<String?>, requestedRelations: List<Relations.Relation>)
}
