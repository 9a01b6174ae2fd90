/*
 * Holds merged json, the patches that produced it, and its timestamp.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode

internal class MergeResult<T : JsonNode>(
    val patches: List<SyncPatch>,
    val json: T,
    val timestamp: String,
)
