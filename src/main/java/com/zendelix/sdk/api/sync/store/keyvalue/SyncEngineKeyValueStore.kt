package com.zendelix.sdk.api.sync.store.keyvalue

/**
 * Store for sync bookkeeping; the Boolean results report whether each write succeeded.
 */
public interface SyncEngineKeyValueStore {

    /**
     * Returns the `KeyValuePair`s.
     */

    public fun getKeyValuePairs(): List<KeyValuePair>

    /**
     * Takes key-value pairs, see `KeyValuePair`.
     */

    public fun setKeyValuePairs(keyValuePairs: List<KeyValuePair>): Boolean

    /**
     * Removes values for keys.
     */

    public fun removeValuesForKeys(keys: List<String>): Boolean

    /**
     * Returns local ids of recently deleted items.
     */

    public fun recentlyLocalDeletedIds(): List<String>

    /**
     * Maintains local ids of locally deleted items.
     */

    public fun addLocalDeletedId(id: String): Boolean

    /**
     * Maintains local ids of locally deleted items.
     */

    public fun addLocalDeletedIds(ids: List<String>): Boolean

    /**
     * Removes recently deleted item ids.
     */

    public fun removeRecentlyLocalDeletedId(id: String): Boolean

    /**
     * Removes recently deleted item ids.
     */

    public fun removeRecentlyLocalDeletedIds(ids: List<String>): Boolean

    /**
     * Removes recently deleted item ids up to a certain timestamp.
     */

    public fun removeRecentlyLocalDeletedIds(olderThanMillis: Long): Boolean

    /**
     * Returns recently updated item ids.
     */

    public fun recentlyUpdatedIds(): List<String>

    /**
     * Adds a recently updated item id.
     */

    public fun addUpdatedId(id: String): Boolean

    /**
     * Adds recently updated item ids.
     */

    public fun addUpdatedIds(ids: List<String>): Boolean

    /**
     * Removes recently updated item ids.
     */

    public fun removeRecentlyUpdatedIds(ids: List<String>): Boolean

    /**
     * Removes recently updated item ids up to a certain timestamp.
     */

    public fun removeRecentlyUpdatedIds(olderThanMillis: Long): Boolean
}
