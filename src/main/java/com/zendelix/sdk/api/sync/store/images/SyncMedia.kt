/*
 * Describes a stored image or document by its backend and local ids, optional parent, JSON body,
 * data URI, timestamp and sync state. The nested enums convert between raw strings and typed
 * values.
 */
package com.zendelix.sdk.api.sync.store.images

import com.fasterxml.jackson.databind.node.ObjectNode

public class SyncMedia(
    public val type: Type,
    public val backendId: String,
    public val localId: String,
    public val parentId: String?,
    public val json: ObjectNode,
    public val dataUri: String,
    public val timestamp: String,
    public val state: State
) {

    public enum class Type(public val rawValue: String) {
        IMAGE("sync_data_image"),
        DOCUMENT("sync_data_document");

        public companion object {

            @JvmStatic
            public fun from(rawValue: String?): Type? {
                // Matching is exact and case-sensitive, so a null or unknown value such as
                // "sync_data_video" yields null.
                return values().firstOrNull { it.rawValue == rawValue }
            }

            @JvmStatic
            public fun allRawValues(): Set<String> {
                return values().map(Type::rawValue).toSet()
            }
        }
    }

    public enum class State(public val rawValue: String) {
        NEW("new"),
        SYNCED("synced");

        public companion object {

            @JvmStatic
            public fun from(rawValue: String?): State {
                // Unlike Type.from, a null or unknown value falls back to NEW instead of null.
                return values().firstOrNull { it.rawValue == rawValue } ?: NEW
            }
        }
    }
}
