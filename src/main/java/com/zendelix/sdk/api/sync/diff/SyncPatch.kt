/*
 * One change record: a PatchOp applied at a key path, with an optional JSON value and its
 * timestamp.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode

class SyncPatch(val patchOp: PatchOp, val path: List<String>, val value: JsonNode?, val timestamp: String) {

    enum class PatchOp {

        SET,
        DELETE,
        ADD,
        REMOVE,
        SET_ID_ARRAY_ORDER,
        SET_ID_ARRAY_VALUE,
        DELETE_ID_ARRAY_VALUE
    }
}
