/*
 * Declares the storage operations a sync engine relies on, on top of the queue operations
 * inherited from SyncEngineQueueStore. Objects are addressed by two ids, a local id and a backend
 * id, and several lookups translate between them, while media and blobs are tied to a parent id.
 * Most writing calls return a Boolean result and timestamps travel as strings. inBatch accepts a
 * Couchbase Lite UnitOfWork, the unit that library's batch API runs as a single transaction.
 */
package com.zendelix.sdk.api.sync.store

import com.couchbase.lite.UnitOfWork
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import java.io.InputStream

/** The store behind a sync engine: objects, media, blobs, settings, key-value pairs and the queue. */
interface SyncEngineStore : SyncEngineQueueStore {

    fun compactDb()
    /**
     * Map values are nullable, so a returned map can hold a key with no counterpart id.
     * getMappedLocalIds works in the reverse direction with the same shape.
     */
    fun getMappedBackendIds(localIds: List<String>): Map<String, String?>
    fun getMappedLocalIds(backendIds: List<String>): Map<String, String?>
    /**
     * Unlike the two mappings above, this one accepts any Collection, and its map values are
     * non-null.
     */
    fun getBackendLocalIdMapping(backendIds: Collection<String>): Map<String, String>
    val backendIds: List<String>
    val localIds: List<String>
    val localSyncIds: List<ResultIdObject>
    /**
     * Adding an object requires both ids and a timestamp string, while parentId and the snippet
     * json may be null. updateObject later addresses the same object by local id alone.
     */
    fun addObject(backendId: String, localId: String, parentId: String?, json: ObjectNode, snippetJson: ObjectNode?, timestamp: String): Boolean
    fun updateObject(localId: String, json: ObjectNode, snippetJson: ObjectNode?, timestamp: String): Boolean
    fun deleteObjectsAndRelatedMediaByLocalIds(localIds: List<String>): Boolean
    fun deleteObjectsAndRelatedMediaByBackendIds(backendIds: List<String>): Boolean
    /**
     * The id list may be null here and in the three lookups below. allowDeletedObjects has no
     * default, so every caller must pass it.
     */
    fun getObjectsByLocalIds(localIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject>
    fun getObjectsByBackendIds(backendIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject>
    fun getSnippetObjectsByLocalIds(localIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject>
    fun getSnippetObjectsByBackendIds(backendIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject>
    fun updateSyncObjectBackendId(backendId: String, newBackendId: String): Boolean
    fun updateSyncObjectState(localId: String, newState: SyncObject.State): Boolean
    /**
     * One call takes the local json, snippet and timestamp together with the server json and
     * timestamp, so both sides of an object are written at once.
     */
    fun setSyncObject(id: String, localId: String, localJson: ObjectNode, localSnippetJson: ObjectNode, localTimestamp: String, serverJson: ObjectNode, serverTimestamp: String): Boolean
    fun hasBackendId(backendId: String): Boolean
    fun getSyncObjects(backendIds: Collection<String>): Map<String, SyncObject>
    fun getSyncObject(id: String): SyncObject?
    fun getDeletedSyncObject(id: String): SyncObject?
    fun query(query: SyncEngineObjectStoreQuery?): List<SyncEngineObjectStoreQueryResult>
    fun queryLocalIds(query: SyncEngineObjectStoreQuery?): IdListResponse
    fun getParentIdsOfUnsyncedMedia(): List<String>
    /**
     * Media takes its content as an InputStream and may lack a backend id. addBlob requires a key
     * and a parentId, and blobs are later read and deleted by the pair of id and key.
     */
    fun addMedia(type: SyncMedia.Type, backendId: String?, localId: String, parentId: String?, json: ObjectNode, data: InputStream, timestamp: String): Boolean
    fun addBlob(id: String, key: String, parentId: String, metadata: ObjectNode, data: InputStream, timestamp: String): Boolean
    fun deleteBlob(id: String, key: String): Boolean
    fun updateMedia(localId: String, newBackendId: String?, json: ObjectNode, state: SyncMedia.State, timestamp: String): Boolean
    fun deleteUnusedMediaAndBlobs()
    fun deleteMediaByParentId(parentId: String, onlySyncedState: Boolean): Boolean
    fun deleteMedia(localId: String, parentId: String?): Boolean
    fun getMediaLocalIds(type: SyncMedia.Type, parentId: String?): List<String>
    fun getMedia(localId: String): SyncMedia?
    fun getBlob(id: String, key: String): SyncBlob?
    fun getBlobIdsForKey(key: String): List<String>
    fun getMediaBackendIds(type: SyncMedia.Type, parentId: String?): List<String>
    fun getUnsyncedMediaIds(type: SyncMedia.Type): List<String>
    fun getMediaByBackendId(backendId: String): List<SyncMedia>
    fun getInt(key: String, defaultValue: Int): Int
    fun putInt(key: String, value: Int): Boolean
    fun setKeyValuePairs(keyValuePairs: List<KeyValuePair>): Boolean
    val keyValuePairs: List<KeyValuePair>
    fun removeValuesForKeys(keys: List<String>): Boolean
    fun putString(key: String, value: String?): Boolean
    fun getString(key: String): String?
    fun removeSetting(key: String): Boolean
    fun clearSettings(): Boolean
    fun putTimestamp(key: String, timestamp: String?): Boolean
    fun getTimestamp(key: String): String?
    fun resetAll(onlySyncedObjects: Boolean): Boolean
    fun addUpdatedId(id: String): Boolean
    fun addUpdatedIds(ids: List<String>): Boolean
    /**
     * The recently-updated list and the recently-local-deleted list can each be pruned in two
     * ways: by an age in milliseconds or by explicit ids.
     */
    fun removeRecentlyUpdatedIds(olderThanMillis: Long): Boolean
    fun removeRecentlyUpdatedIds(ids: List<String>): Boolean
    fun recentlyUpdatedIds(): List<String>
    fun addLocalDeletedId(id: String): Boolean
    fun addLocalDeletedIds(ids: List<String>): Boolean
    fun removeRecentlyLocalDeletedIds(olderThanMillis: Long): Boolean
    fun removeRecentlyLocalDeletedId(id: String): Boolean
    fun removeRecentlyLocalDeletedIds(ids: List<String>): Boolean
    fun recentlyLocalDeletedIds(): List<String>
    fun restoreObjects(localIds: List<String>): Boolean
    fun inBatch(runnable: UnitOfWork<*>)
}
