/*
 * Manages condition objects on both sides of sync. The local create and update calls stamp
 * timestamps, hand full JSON and snippet JSON to syncEngine, and broadcast the change. The server
 * methods turn stored JSON back into a Condition, map parent local ids to backend ids, upload
 * images and call the synchronization API. After a server change succeeds, they invalidate the
 * cached parent objects and their related-condition lists. The paging methods first page through
 * ids with a block query, then load the full objects or snippets for each page.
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
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

class ConditionsRepository(oa: OAX, syncLogger: Logger) : Repository<Condition>(oa, Repository.Type.CONDITIONS, syncLogger) {

    companion object {
        /**
         * Bundle keys read by newItem; each value is read with getString except location, which
         * goes through BundleUtils.getApiLocation.
         */
        internal const val ARG_TITLE = "title"
        internal const val ARG_TEXT = "text"
        internal const val ARG_RISK_DESCRIPTION = "riskDescription"
        internal const val ARG_WEATHER_DESCRIPTION = "weatherDescription"
        internal const val ARG_DAY_OF_INSPECTION = "dayOfInspection"
        internal const val ARG_LOCATION = "location"
        /**
         * Although the key is plural, one id string is read and wrapped into a one-element oois
         * list.
         */
        internal const val ARG_PARENT_ID = "parentIds"

        internal const val DEFAULT_CATEGORY_ID_CLOSURE = "8501"
        /**
         * newItem assigns this category to every new condition, with an empty title and
         * OoiType.CONDITION.
         */
        internal const val DEFAULT_CATEGORY_ID_CURRENT_CONDITION = "8502"
        internal const val DEFAULT_CATEGORY_ID_NOTICE = "8504"
    }

    override val objectClass: Class<Condition>
        get() = Condition::class.java

    /**
     * Builds an unsaved condition from optional arguments; with a null bundle every field is null,
     * but the item still gets a generated id.
     */
    override fun newItem(args: Bundle?): Condition {
        val title = args?.getString(ARG_TITLE)
        val text = args?.getString(ARG_TEXT)
        val riskDescription = args?.getString(ARG_RISK_DESCRIPTION)
        val weatherDescription = args?.getString(ARG_WEATHER_DESCRIPTION)
        val dayOfInspection = args?.getString(ARG_DAY_OF_INSPECTION)
        val location = args?.let { BundleUtils.getApiLocation(it, ARG_LOCATION) }
        val parentId = args?.getString(ARG_PARENT_ID)

        // The same generated id fills both id and localId; createObjectOnServer later clears both
        // and sends this value in meta.externalInfo instead.
        val localId = SyncEngine.generateId(type)
        return Condition.builder()
            .id(localId)
            .localId(localId)
            .title(title)
            .category(Category.builder()
                .id(DEFAULT_CATEGORY_ID_CURRENT_CONDITION)
                .title("")
                .ooiType(OoiType.CONDITION)
                .build()
            )
            .teaserText(text)
            .texts(Texts.builder()
                .longText(text)
                .riskDescription(riskDescription)
                .weatherDescription(weatherDescription)
                .build()
            )
            .dayOfInspection(dayOfInspection)
            .point(location)
            .oois(parentId?.let { listOf(IdObject.builder().id(it).build() as IdObject) })
            .build()
    }

    /**
     * Returns null without touching the engine when the item is not syncable, or when the engine
     * returns no node.
     */
    override fun createBlocking(item: Condition): Condition? {
        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        val timestampBuilder = item.meta?.timestamp.safeBuilder()
        // One timestamp is used for createdAt, lastModifiedAt and the engine call, so all three
        // match exactly.
        val nowAsIso = TimestampUtils.iso8601Timestamp()
        val cleanedCondition = item.newBuilder()
            .meta(item.meta.safeBuilder()
                .timestamp(timestampBuilder
                    .createdAt(nowAsIso)
                    .lastModifiedAt(nowAsIso)
                    .build()
                )
                .build()
            )
            .teaserText(item.texts?.long)
            .build()

        // Only the first parent's id reaches syncEngine.create; with no oois it passes null.
        val firstOoi = cleanedCondition.oois?.firstOrNull()

        val resultNode = syncEngine.create(
            firstOoi?.id,
            dbJson.asJson(cleanedCondition),
            dbJson.asSnippetJson(cleanedCondition),
            nowAsIso
        )

        val result = resultNode?.let { dbJson.fromJson(it, Condition::class.java) }
        if (result != null) {
            // Cached ids are refreshed before the broadcast, so listeners see the new id already
            // in the cache; neither step runs on a null result.
            refreshCachedIds()
            sendCreateBroadcast(result.getLocalId(), result.getBackendId())
        }

        return result
    }

    /**
     * Requires a local id; an item without one returns null before the syncability check.
     */
    override fun updateBlocking(item: Condition): Condition? {
        val localId = item.getLocalId() ?: return null
        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        // Only lastModifiedAt is replaced; createdAt and the teaser text are kept as they are,
        // unlike in createBlocking.
        val cleanedCondition = item.newBuilder()
            .meta(item.meta.safeBuilder()
                .timestamp(item.meta?.timestamp.safeBuilder()
                    .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                    .build()
                )
                .build()
            )
            .build()

        val resultNode = syncEngine.update(
            localId,
            dbJson.asJson(cleanedCondition),
            dbJson.asSnippetJson(cleanedCondition)
        )

        val result = resultNode?.let { dbJson.fromJson(it, Condition::class.java) }
        if (result != null) {
            sendUpdateBroadcast(result.getLocalId(), result.getBackendId())
        }

        return result
    }

    /**
     * Reports no SyncError for any tag or key, and the objects are not processed here.
     */
    override fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError? {
        return null
    }

    /**
     * Unparseable or unsyncable JSON falls through to the error log and a
     * ContinueWithObjectError(false) result.
     */
    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        val condition = dbJson.fromJson(json, Condition::class.java)
        if (condition != null && SyncUtils.isSyncable(condition)) {
            // A non-null result from the ownership check is returned as is, before any mapping or
            // upload.
            RepositoryHelper.checkObjectBelongsToUser(this, condition)?.let { return it }

            // If any parent id cannot be mapped to a backend id, nothing is uploaded and the same
            // error result as for invalid JSON is returned.
            val mappedParents = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.asIdList(condition.oois))
                ?: return SyncData(null, ContinueWithObjectError(false))

            // Images are uploaded before the condition itself, so the request can carry their
            // uploaded form.
            val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, condition)
            val response = oa.communityX().synchronization()
                .createCondition(SyncUtils.asUploadJson(condition.newBuilder()
                    .id(null)
                    .clearLocalId()
                    .images(imageUploadHelper.uploadImages)
                    .primaryImage(imageUploadHelper.uploadPrimaryImage)
                    .oois(CollectionUtils.asIdObjectList(mappedParents))
                    .meta(condition.meta.safeBuilder()
                        .externalInfo(IdObject.builder()
                            .id(condition.getLocalId())
                            .build() as IdObject
                        )
                        .build()
                    )
                    .build()
                ))
                .syncResult()

            val syncData = RepositoryHelper.handleCreateObjectResult(this, imageUploadHelper, response)

            // Caches are invalidated from the server's response object, and only when the response
            // holds a value.
            response.getOrNull()?.let { invalidateCachedObjects(it) }

            return syncData
        }

        syncLogger.e(ConditionsRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(): condition is not valid: $json")

        return SyncData(null, ContinueWithObjectError(false))
    }

    override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject> {
        val condition = dbJson.fromJson(json, Condition::class.java)
        if (condition != null && SyncUtils.isSyncable(condition)) {
            // The same parent mapping as on create, but no ownership check is made before
            // updating.
            val mappedParents = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.asIdList(condition.oois))
                ?: return SyncData(null, ContinueWithObjectError(false))

            val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, condition)
            val cleanedCondition = condition.newBuilder()
                .images(imageUploadHelper.uploadImages)
                .primaryImage(imageUploadHelper.uploadPrimaryImage)
                .clearLocalId()
                .oois(CollectionUtils.asIdObjectList(mappedParents))
                .meta(condition.meta.safeBuilder()
                    .externalInfo(null)
                    .build()
                )
                .build()

            val updateObjectResult = oa.communityX().synchronization()
                .updateCondition(id, SyncUtils.asUploadJson(cleanedCondition))
                .syncResult()

            val syncData = RepositoryHelper.handleUpdateObjectResult(this, id, imageUploadHelper, updateObjectResult)

            updateObjectResult.getOrNull()?.let { invalidateCachedObjects(it) }

            return syncData
        }

        syncLogger.e(ConditionsRepository::class.java.simpleName, "${type.identifier}: updateObjectOnServer(id=$id): condition is not valid: $json")

        return SyncData(null, ContinueWithObjectError(false))
    }

    /**
     * The server delete needs only the id; json is used just for cache invalidation afterwards.
     */
    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        val deleteObjectResult = oa.communityX().synchronization()
            .deleteCondition(id)
            .syncResult()
        val syncData = RepositoryHelper.handleDeleteObjectResult(this, id, deleteObjectResult)
        // Invalidation needs the local copy's oois, so it is skipped when the delete fails or no
        // json is given.
        if (deleteObjectResult.isSuccess && json != null) {
            val condition = dbJson.fromJson(json, Condition::class.java)
            condition?.let { invalidateCachedObjects(it) }
        }
        return syncData
    }

    /**
     * For each id in the condition's oois set, makes two blocking calls, so two parents mean four
     * calls in total.
     */
    private fun invalidateCachedObjects(condition: Condition) {
        val conditionIds = CollectionUtils.asIdSet(condition.oois)
        conditionIds.forEach { id ->
            oa.communityX().synchronization()
                .invalidateCachedOoi(id)
                .sync()
            oa.communityX().synchronization()
                .invalidateCachedRelatedContentIds(id, RelatedQuery.builder()
                    .id(id)
                    .type(RelatedQuery.Type.CONDITIONS)
                    .sortBy(RelatedQuery.SortBy.CREATED_AT)
                    .build()
                )
                .sync()
        }
    }

    /**
     * Loads every condition id from the server and lets RepositoryHelper turn the answer into
     * result id objects.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this,
            oa.communityX().synchronization()
                .loadConditionIds()
                .syncResult()
        )
    }

    /**
     * Loads the given ids in one request; RepositoryHelper converts the OOI list result.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        return RepositoryHelper.handleFetchObjectsOoiListResult(this,
            oa.communityX().synchronization()
                .loadConditions(ids)
                .syncResult()
        )
    }

    /**
     * Per-field merge rules: images merge as arrays of id objects, while labels and oois merge as
     * sets; no other fields are mapped here.
     */
    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return mapOf(
            "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
            "labels" to MergeStrategy.SET_MERGE,
            "oois" to MergeStrategy.SET_MERGE
        )
    }

    /**
     * Chains two loaders. The second lambda fetches ids for each window, and the first loads full
     * conditions for those ids; query.mCount is passed to the pager as its count.
     */
    @JvmOverloads
    fun loadConditions(query: ConditionsRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<Condition> =
        RequestFactory.createChainedPagerRequest(
            query.mCount, { ids -> oa.contents().loadConditions(ids, cachingOptions) },
            { startPos, count ->
                val idQuery = query.newBlockQuery(startPos, count)
                // For example, startPos 20 and count 10 build a block query for that window and
                // load its ids with the same caching options.
                loadIds(idQuery, cachingOptions)
            }
        )

    /**
     * The id paging is the same as in loadConditions; only the second stage loads snippets instead
     * of full conditions.
     */
    @JvmOverloads
    fun loadConditionSnippets(query: ConditionsRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<ConditionSnippet> =
        RequestFactory.createChainedPagerRequest(
            query.mCount, { ids -> oa.contents().loadConditionSnippets(ids, cachingOptions) },
            { startPos, count ->
                val idQuery = query.newBlockQuery(startPos, count)
                // Ids come from the same block query as in loadConditions, so both requests page
                // through identical id windows.
                loadIds(idQuery, cachingOptions)
            }
        )

}
