/*
 * Immutable holder pairing a local id and timestamp with a required JSON object.
 */
package com.zendelix.sdk.api.sync.store.objects

import com.fasterxml.jackson.databind.node.ObjectNode

public class SyncDatabaseObject(
    public val localId: String,
    public val timestamp: String,
    public val json: ObjectNode
) {
}
