/*
 * Holds one item's local JSON and timestamp alongside an optional server copy and timestamp, plus
 * its sync state, which converts to and from raw strings through the nested enum.
 */
package com.zendelix.sdk.api.sync.store.objects

import com.fasterxml.jackson.databind.node.ObjectNode

public class SyncObject(
    public val id: String,
    public val localId: String,
    public val parentId: String?,
    public val localJson: ObjectNode,
    public val localTimestamp: String,
    public val serverJson: ObjectNode?,
    public val serverTimestamp: String?,
    public val state: State
) {

    public enum class State(public val rawValue: String) {
        NEW("new"),
        UPDATED("updated"),
        SYNCING("syncing"),
        SYNCED("synced"),
        DELETED("deleted");

        public companion object {

            @JvmStatic
            public fun fromValue(rawValue: String?): State {
                // A null or unrecognised value, such as "Synced" with a different case, is read as
                // NEW.
                return values().firstOrNull { it.rawValue == rawValue } ?: NEW
            }
        }
    }
}
