/*
 * Immutable holder for a blob's key and data URI, with its parent, metadata and timestamp.
 */
package com.zendelix.sdk.api.sync.store.blobs

import com.fasterxml.jackson.databind.node.ObjectNode

public class SyncBlob(
    public val parentId: String,
    public val key: String,
    public val metadata: ObjectNode?,
    public val dataUri: String,
    public val timestamp: String,
) {
}
