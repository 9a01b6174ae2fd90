/*
 * Stores Task objects for the sync engine and moves them to and from the community addon
 * endpoints. Paged reads first fetch a block of ids through loadIds, then load the full tasks or
 * snippets for those ids. The server callbacks turn stored JSON back into a Task and swap
 * related-content local ids for backend ids before each upload; they skip the upload while any
 * related item is still unsynced. createBlocking and updateBlocking stamp timestamps, hand the
 * JSON to the sync engine and broadcast the change. After each successful write,
 * invalidateCachedObjects clears cached data for the related content and asks those repositories
 * to sync.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder
import resources.R

/**
 * Repository bound to Repository.Type.TASKS, so generated local ids and type lookups use that
 * type.
 */
public class TasksRepository internal constructor(
    oa: OAX,
    syncLogger: Logger
) : Repository<Task>(oa, Repository.Type.TASKS, syncLogger) {

    /**
     * Lets shared repository code deserialize stored JSON as Task.
     */
    override val objectClass: Class<Task>
        get() = Task::class.java

    //
    // Api
    //

    @JvmOverloads
    public fun loadTasks(query: TasksRepositoryQuery,
                         cachingOptions: CachingOptions? = null): PageableRequest<Task> {

        // query.mCount caps the total. The second lambda pages ids in offset/count blocks, and the
        // first loads the full tasks for each id block.
        return RequestFactory.createChainedPagerRequest(query.mCount,
            { ids -> oa.contents().loadTasks(ids, cachingOptions) },
            { offset, count ->
                val blockQuery = query.newBlockQuery(offset, count)
                loadIds(blockQuery, cachingOptions)
            })
    }

    /**
     * Same paging as loadTasks, but each id block is resolved to lighter TaskSnippet objects.
     */
    @JvmOverloads
    public fun loadTaskSnippets(query: TasksRepositoryQuery,
                                cachingOptions: CachingOptions? = null): PageableRequest<TaskSnippet> {

        return RequestFactory.createChainedPagerRequest(query.mCount,
            { ids -> oa.contents().loadTaskSnippets(ids, cachingOptions) },
            { offset, count ->
                val blockQuery = query.newBlockQuery(offset, count)
                loadIds(blockQuery, cachingOptions)
            })
    }

    //
    // Sync engine callbacks
    //

    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        // Blocks the calling thread until the id list request finishes.
        val answer = oa.cms().communityAddon().loadTaskIds().syncResult()

        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, answer)
    }

    /**
     * Loads full tasks for a batch of backend ids and converts the answer into sync engine
     * results.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        val answer = oa.cms().communityAddon().loadTasks(ids).syncResult()

        return RepositoryHelper.handleFetchObjectsOoiListResult(this, answer)
    }

    /**
     * Uploads a locally created task. Any early return gives ContinueWithObjectError(false) so the
     * engine can carry on with other objects.
     */
    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        // A task that won't deserialize or isn't syncable is logged and skipped instead of being
        // uploaded.
        val task = dbJson.fromJson(json, Task::class.java)?.takeIf { SyncUtils.isSyncable(it) } ?: run {
            syncLogger.e(TasksRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(): task is not valid: $json")

            return SyncData(null, ContinueWithObjectError(false))
        }

        // A non-null result from the ownership check is returned as is and stops the upload.
        RepositoryHelper.checkObjectBelongsToUser(this, task)?.let { return it }

        val relatedOois = task.forContentList
        val repositoryManager = RepositoryManager.instance(oa.context)
        // Each related item needs a backend id. With two related items where one id is null,
        // mapNotNull leaves one id, the size check 1 != 2 fails, and the task is skipped until the
        // item syncs.
        val backendIds = relatedOois.mapNotNull { it.id }.let { localIds ->
            repositoryManager.mapLocalIdsToBackendIdsOrFail(localIds)?.takeIf { it.size == relatedOois.size }
        } ?: run {
            syncLogger.e(TasksRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(): one of the related oois is not synced yet - skipping task upload")

            return SyncData(null, ContinueWithObjectError(false))
        }

        // backendIds is matched to relatedOois by index, which the size check above makes valid.
        val fixedOis = relatedOois.mapIndexed { index, it ->
            it.newBuilder()
                .clearLocalId()
                .id(backendIds[index])
                .build()
        }

        // Uploads the task's images first so the upload JSON can refer to the server-side images.
        val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, task)

        // The id is nulled so the server assigns one, and meta.externalInfo carries the local id
        // so the created object can be linked back to its local copy.
        val taskForUpload = task.newBuilder()
            .id(null)
            .clearLocalId()
            .images(imageUploadHelper.uploadImages)
            .primaryImage(imageUploadHelper.uploadPrimaryImage)
            .forContentList(fixedOis)
            .meta(task.meta.safeBuilder()
                .externalInfo(IdObject.builder()
                    .id(task.getLocalId())
                    .build() as IdObject)
                .build())
            .build()

        // Blocking create call, with the task serialized in upload form.
        val answer = oa.cms().communityAddon().createTask(SyncUtils.asUploadJson(taskForUpload)).syncResult()

        val result = RepositoryHelper.handleCreateObjectResult(this, imageUploadHelper, answer)

        // Only a successful answer carries the server task whose related content caches need
        // clearing.
        answer.getOrNull()?.let { task ->
            invalidateCachedObjects(task)
        }

        return result
    }

    /**
     * Uploads changes to an existing server task. It follows the same validation and related id
     * mapping as createObjectOnServer.
     */
    override fun updateObjectOnServer(id: String,
                                      json: ObjectNode,
                                      patches: List<SyncPatch>,
                                      timestamp: String): SyncData<ResultObject> {

        // Invalid or unsyncable JSON is logged and skipped, just as on create.
        val task = dbJson.fromJson(json, Task::class.java)?.takeIf { SyncUtils.isSyncable(it) } ?: run {
            syncLogger.e(TasksRepository::class.java.simpleName, "${type.identifier}: updateObjectOnServer(id=$id): task is not valid: $json")

            return SyncData(null, ContinueWithObjectError(false))
        }

        val relatedOois = task.forContentList
        val repositoryManager = RepositoryManager.instance(oa.context)
        // Any related item without a backend id stops the upload. The object is skipped with a
        // non-fatal error and tried again on a later sync.
        val backendIds = relatedOois.mapNotNull { it.id }.let { localIds ->
            repositoryManager.mapLocalIdsToBackendIdsOrFail(localIds)?.takeIf { it.size == relatedOois.size }
        } ?: run {
            syncLogger.e(TasksRepository::class.java.simpleName, "${type.identifier}: updateObjectOnServer(id=$id): related ooi is not synced yet - skipping task upload")

            return SyncData(null, ContinueWithObjectError(false))
        }

        val fixedOis = relatedOois.mapIndexed { index, it ->
            it.newBuilder()
                .clearLocalId()
                .id(backendIds[index])
                .build()
        }

        val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, task)

        // The id is kept here because the server object already exists, and only the local id is
        // cleared.
        val taskForUpload = task.newBuilder()
            .clearLocalId()
            .images(imageUploadHelper.uploadImages)
            .primaryImage(imageUploadHelper.uploadPrimaryImage)
            .forContentList(fixedOis)
            .meta(task.meta.safeBuilder()
                // drop the local id reference that is set on creation
                .externalInfo(null)
                .build())
            .build()

        // The server id goes in the path and the rebuilt task in the body.
        val answer = oa.cms().communityAddon().updateTask(id, SyncUtils.asUploadJson(taskForUpload)).syncResult()

        val result = RepositoryHelper.handleUpdateObjectResult(this, id, imageUploadHelper, answer)

        // Caches are cleared from the server's returned task, so its forContentList decides which
        // related items are refreshed.
        answer.getOrNull()?.let { task ->
            invalidateCachedObjects(task)
        }

        return result
    }

    /**
     * json is the locally stored copy and may be null.
     */
    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        val answer = oa.cms().communityAddon().deleteTask(id).syncResult()

        val result = RepositoryHelper.handleDeleteObjectResult(this, id, answer)

        // Caches are cleared only after a successful delete, using the local JSON, since it lists
        // the related items.
        if (answer.isSuccess && json != null) {
            dbJson.fromJson(json, Task::class.java)
                ?.let { task ->
                    invalidateCachedObjects(task)
                }
        }

        return result
    }

    /**
     * @suppress
     */
    override fun mergeStrategies(): Map<String, MergeStrategy> {
        // Field names map to the strategy used when local and server versions of a task are
        // merged. Images merge as id-keyed object arrays, and the other lists merge as sets.
        return mapOf(
            "assignees" to MergeStrategy.SET_MERGE,
            "forContentList" to MergeStrategy.SET_MERGE,
            "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
            "labels" to MergeStrategy.SET_MERGE,
        )
    }

    /**
     * Tasks use no queued operations, so a null result reports no error for any queue tag.
     */
    override fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError? {
        // No queue support
        return null
    }

    override fun syncShouldStart(syncTrigger: SyncTrigger): Boolean {
        // Resource flag that turns task sync on or off for the whole app build.
        val isAllowed = oa.context.resources.getBoolean(R.bool.tasks_sync_enabled)

        // Both the flag and the base class checks must allow the sync.
        return isAllowed && super.syncShouldStart(syncTrigger)
    }

    //
    // Sync engine convenience
    //

    /**
     * Creates a new [Task] and queues its creation on the server. The returned instance may not be uploaded to
     * the server yet.
     */
    override fun createBlocking(item: Task): Task? {
        // Unsyncable items return null without touching the sync engine.
        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        // The first related item's id is passed to the engine with the new object. With no related
        // items it is null.
        val relatedContent = item.forContentList.firstOrNull()

        val oldTimestamp = item.meta?.timestamp

        // A single timestamp is used for createdAt, lastModifiedAt and the engine's create call,
        // so all three match.
        val timestamp = TimestampUtils.iso8601Timestamp()

        // Existing meta and timestamp fields are kept, and only the two dates are overwritten.
        val itemWithTimestamp = item.newBuilder()
            .meta(item.meta.safeBuilder()
                .timestamp(oldTimestamp.safeBuilder()
                    .createdAt(timestamp)
                    .lastModifiedAt(timestamp)
                    .build())
                .build())
            // Set a teaser text on snippet
            .teaserText(item.texts?.long)
            .build()

        // json is the full object and the unnamed argument is its snippet form. A null result from
        // the engine turns into null here.
        return syncEngine.create(relatedContent?.id,
            json = dbJson.asJson(itemWithTimestamp),
            dbJson.asSnippetJson(itemWithTimestamp),
            timestamp = timestamp)
            ?.let { dbJson.fromJson(it, Task::class.java) }
            ?.also {
                // Refreshes the cached id list so the new local object appears in id-based
                // queries.
                refreshCachedIds()

                sendCreateBroadcast(it.getLocalId(), it.getBackendId())
            }
    }

    /**
     * Creates a [Task] instance from method parameters. You'll want to finish
     * your new object by calling [createBlocking] on it.
     *
     * @param args Supported object properties are defined in the ARG_* constants
     */
    override fun newItem(args: Bundle?): Task {
        // Every bundle key is optional, and a null bundle gives a task with an empty title, no
        // text and isOpen true.
        val title: String? = args?.getString(ARG_TITLE)
        val isOpen: Boolean = args?.getBoolean(ARG_IS_OPEN, true) ?: true
        // Related items are read from the bundle and copied through safeCopy.
        val relatedOois: List<RelatedOoi> = CollectionUtils.safeCopy(args?.let { BundleUtils.getRelatedOois(it, ARG_RELATED_OOIS) })
        val text: String? = args?.getString(ARG_TEXT)
        val dateOfInspection: String? = args?.getString(ARG_DATE_OF_INSPECTION)

        // The same generated id fills both id and localId until the server assigns a backend id.
        val localId = SyncEngine.generateId(type)

        return Task.builder()
            .id(localId)
            .localId(localId)
            .title(title.let { value ->
                if (value == null) {
                    // A missing title becomes an empty string, so the title is never null.
                    return@let ""
                }

                value
            })
            .isOpen(isOpen)
            .forContentList(relatedOois)
            .dateOfInspection(dateOfInspection)
            .texts(
                Texts.builder()
                    .longText(text)
                    .build()
            )
            // Set a teaser text on snippet
            .teaserText(text)
            .build()
    }

    /**
     * Updates a [Task] and queues its upload to the server. The returned instance may not be uploaded to
     * the server yet.
     */
    override fun updateBlocking(item: Task): Task? {
        // Only tasks that have a local id can be updated through the engine.
        val localId = item.getLocalId()
            ?: return null

        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        // Only lastModifiedAt is refreshed, and createdAt and the other meta fields are kept.
        val itemWithTimestamp = item.newBuilder()
            .meta(item.meta.safeBuilder()
                .timestamp(item.meta?.timestamp.safeBuilder()
                    .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                    .build())
                .build())
            .build()

        // The updated JSON is stored under the local id, and the result is broadcast only when the
        // engine returns an object.
        return syncEngine.update(localId = localId,
            json = dbJson.asJson(itemWithTimestamp),
            dbJson.asSnippetJson(itemWithTimestamp))
            ?.let { dbJson.fromJson(it, Task::class.java) }
            ?.also { sendUpdateBroadcast(it.getLocalId(), it.getBackendId()) }
    }

    //
    // Private helpers
    //

    private fun invalidateCachedObjects(task: Task) {
        // invalidate cached objects in [oa]
        val relatedOoiBackendIds = task.forContentList.map { relatedOi ->
            relatedOi.id.also {
                // Forces [loadOoi] to run again
                oa.communityX().synchronization().invalidateCachedOoi(relatedOi.id).sync()

                // Forces [loadOoi] with specific type to run again
                oa.communityX().synchronization().invalidateCachedOoiWithType(relatedOi.id, relatedOi.type).sync()

                // Forces [loadRelatedContentIds] to run again
                val query = RelatedQuery.builder()
                    .id(relatedOi.id)
                    .type(RelatedQuery.Type.TASKS)
                    .sortBy(RelatedQuery.SortBy.CREATED_AT)
                    .build()
                // Clears the cached related-content id list for this item, keyed by the same
                // TASKS, CREATED_AT-sorted query.
                oa.communityX().synchronization().invalidateCachedRelatedContentIds(relatedOi.id, query).sync()
            }
        }

        // trigger sync for related objects if available
        val repositoryManager = RepositoryManager.instance(oa.context)
        // Maps the related backend ids to local ids and derives repository types from them. Each
        // distinct type is asked to sync once, and nothing happens when no ids map.
        repositoryManager
            .mapBackendIdsToLocalIds(relatedOoiBackendIds)?.values?.flatten()?.let { ids ->
                ids.mapNotNull { Type.fromId(it) }.distinct().takeIf { it.isNotEmpty() }?.let { repositories ->
                    repositoryManager.requestSync(*repositories.toTypedArray())
                }
            }
    }

    public companion object {

        /**
         * Bundle keys read by newItem. ARG_IS_OPEN defaults to true when absent.
         */
        internal const val ARG_TITLE = "title"

        internal const val ARG_IS_OPEN = "is_open"

        /**
         * Holds the related items read through BundleUtils.getRelatedOois.
         */
        internal const val ARG_RELATED_OOIS = "relatedOois"

        internal const val ARG_TEXT = "text"

        /**
         * Passed through as a string with no parsing or checks.
         */
        internal const val ARG_DATE_OF_INSPECTION = "dateOfInspection"

    }

}
