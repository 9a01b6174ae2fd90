/*
 * Syncs tracks under the FOREIGN_TRACKS type, with their ids cached in the FOREIGN_TRACKS_ID_CACHE
 * string set setting. Merge strategies, the local-delete priority and all server fetch, update and
 * delete calls come from the tracks repository of RepositoryManager.instance(oa.context), which is
 * looked up again on each call. Local edits go through updateBlocking. It stamps a new
 * lastModifiedAt, writes JSON and snippet JSON through the sync engine, and broadcasts the stored
 * result.
 */
package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

/**
 * A [ForeignContentRepository] for tracks. Server operations, merge strategies and the
 * handling of local deletes are delegated to the tracks repository of the [RepositoryManager].
 *
 * @constructor Creates a new [ForeignTracksRepository].
 */
internal class ForeignTracksRepository(
  oa: OAX, syncLogger: Logger
) : ForeignContentRepository<Track>(
  oa,
  Repository.Type.FOREIGN_TRACKS,
  RepositoryManager.StringSetSyncSetting.FOREIGN_TRACKS_ID_CACHE,
  syncLogger
) {

  override val objectClass: Class<Track>
    get() = Track::class.java

  override fun mergeStrategies() = RepositoryManager.instance(oa.context).tracks.mergeStrategies()

  override fun updateBlocking(item: Track): Track? {
    val localId = item.getLocalId() ?: return null

    // Only syncable tracks whose id maps back to this repository's type through Type.fromId are
    // updated. A track whose id resolves to another type returns null without reaching the sync
    // engine.
    if (!SyncUtils.isSyncable(item) || Type.fromId(item.id) != type) {
      return null
    }

    // Only lastModifiedAt changes, set to the current ISO 8601 time. The other meta and timestamp
    // fields are carried over through safeBuilder.
    val track = item.newBuilder()
      .meta(
        item.meta.safeBuilder()
          .timestamp((item.meta?.timestamp).safeBuilder().lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
          .build()
      )
      .build()

    // The JSON returned by the engine is decoded and broadcast, not the input track. If the engine
    // returns null, the method returns null and sends no broadcast.
    return syncEngine.update(localId, dbJson.asJson(track), dbJson.asSnippetJson(track))?.let {
      dbJson.fromJson(it, Track::class.java)
    }?.also {
      sendUpdateBroadcast(it.getLocalId(), it.backendId)
    }
  }

  override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
    return RepositoryManager.instance(oa.context).tracks.prioritizeLocalDeletesOverRemoteUpdates()
  }

  override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
    return RepositoryManager.instance(oa.context).tracks.fetchObjectsFromServer(ids)
  }

  override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject> {
    return RepositoryManager.instance(oa.context).tracks.updateObjectOnServer(id, json, patches, timestamp)
  }

  override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
    return RepositoryManager.instance(oa.context).tracks.deleteObjectOnServer(id, json)
  }

}
