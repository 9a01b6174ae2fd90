/*
 * Keeps comments in step between the local sync store and the server, and builds new comment
 * objects from Bundle arguments. Local edits go through createBlocking and updateBlocking, which
 * stamp timestamps and write JSON into syncEngine. The server methods load ids and objects, or
 * turn stored JSON into upload payloads. Before any upload, the commented object's local id must
 * already map to a backend id, otherwise the upload is skipped. After a successful create, update
 * or delete, invalidateCachedObjects clears the caches of the commented object (and of its parent
 * when that object is itself a comment) and asks related repositories to sync.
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
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

/**
 * Repository bound to Repository.Type.COMMENTS, with Comment as its object type.
 */
class CommentsRepository(oa: OAX, syncLogger: Logger) : Repository<Comment>(oa, Repository.Type.COMMENTS, syncLogger) {

    /**
     * Clears caches keyed by the comment's target id, and by its parent's target id one level up,
     * then asks the repositories of those objects to sync.
     */
    private fun invalidateCachedObjects(comment: Comment) {
        // A comment with no target id has no related caches, so nothing is invalidated or synced.
        if (comment.`for`?.id == null) return

        // The returned cached object is kept only to detect whether the target is itself a
        // comment.
        val forOoi = oa.communityX().synchronization().invalidateCachedOoi(comment.`for`.id).sync()
        oa.communityX().synchronization().invalidateCachedOoiWithType(comment.`for`.id, comment.`for`.type).sync()

        val localIds = mutableListOf(comment.`for`.id)

        // Nested case: comment C targets comment P, which targets object X, so ids becomes [P.id,
        // X.id] and both are invalidated below; deeper levels are not followed.
        if (forOoi != null && forOoi.type == OoiType.COMMENT) {
            val forComment = forOoi as Comment
            oa.communityX().synchronization().invalidateCachedOoi(forComment.`for`.id).sync()
            oa.communityX().synchronization().invalidateCachedOoiWithType(forComment.`for`.id, forComment.`for`.type).sync()
            localIds += forComment.`for`.id
        }

        // Ids are mapped to local ids, and each mapped value is turned into a Repository.Type;
        // values with no matching type are dropped by mapNotNull, and the Set removes duplicates.
        // A sync is requested only if at least one type is found.
        val repositoryManager = RepositoryManager.instance(oa.context)
        val relatedRepoTypes = repositoryManager
            .mapBackendIdsToLocalIds(localIds)?.values?.flatten()
            ?.mapNotNull { Repository.Type.fromId(it) }?.toSet()
        if (!relatedRepoTypes.isNullOrEmpty()) {
            repositoryManager.requestSync(*relatedRepoTypes.toTypedArray())
        }

        // For each collected id, the related-content id lists are invalidated for reviews,
        // comments, questions and community images, each built with CREATED_AT sorting.
        localIds.forEach { localId ->
            oa.communityX().synchronization()
                .invalidateCachedRelatedContentIds(
                    localId,
                    RelatedQuery.builder()
                        .id(localId)
                        .type(RelatedQuery.Type.REVIEWS)
                        .sortBy(RelatedQuery.SortBy.CREATED_AT)
                        .build()
                )
                .sync()
            oa.communityX().synchronization()
                .invalidateCachedRelatedContentIds(
                    localId,
                    RelatedQuery.builder()
                        .id(localId)
                        .type(RelatedQuery.Type.COMMENTS)
                        .sortBy(RelatedQuery.SortBy.CREATED_AT)
                        .build()
                )
                .sync()
            oa.communityX().synchronization()
                .invalidateCachedRelatedContentIds(
                    localId,
                    RelatedQuery.builder()
                        .id(localId)
                        .type(RelatedQuery.Type.QUESTIONS)
                        .sortBy(RelatedQuery.SortBy.CREATED_AT)
                        .build()
                )
                .sync()
            oa.communityX().synchronization()
                .invalidateCachedRelatedContentIds(
                    localId,
                    RelatedQuery.builder()
                        .id(localId)
                        .type(RelatedQuery.Type.COMMUNITY_IMAGES)
                        .sortBy(RelatedQuery.SortBy.CREATED_AT)
                        .build()
                )
                .sync()
        }
    }

    /**
     * Builds an unsaved comment from optional arguments; with null args every optional field stays
     * null. Missing numbers come back as sentinels (NaN for the assessment, -1 for experiencedAt)
     * and are mapped to null by takeIf. For example, an experiencedAt of -1 gives no timestamp,
     * and any other value is formatted as ISO 8601.
     */
    override fun newItem(args: Bundle?): Comment {
        val relatedOoi = args?.let { BundleUtils.getRelatedOoi(it, ARG_RELATED_OOI) }
        val assessment = args?.getDouble(ARG_ASSESSMENT, Double.NaN)
        val text = args?.getString(ARG_TEXT)
        val experiencedAt = args?.getLong(ARG_EXPERIENCED_AT, -1L)
        val label = args?.getSerializable(ARG_LABEL) as Label?

        // Generate a unique id
        val id = SyncEngine.generateId(type)

        // The generated id serves as both id and local id, and the text fills both the long text
        // and the teaser text.
        return Comment.builder()
            .id(id)
            .localId(id)
            .title(relatedOoi?.title)
            .forOoi(relatedOoi)
            .assessment(assessment?.takeIf { !it.isNaN() })
            .addLabel(label)
            .experiencedAt(experiencedAt?.takeIf { it != -1L }?.let { TimestampUtils.iso8601Timestamp(it) })
            .texts(
                Texts.builder()
                    .longText(text)
                    .build()
            )
            .teaserText(text)
            .build()
    }

    override val objectClass: Class<Comment> get() {
        return Comment::class.java
    }

    /**
     * Per-field merge rules used when local and server copies are combined: answers and labels are
     * merged as sets, and images are merged as arrays of id objects.
     */
    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return mapOf(
            "answers" to MergeStrategy.SET_MERGE,
            "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
            "labels" to MergeStrategy.SET_MERGE,
        )
    }

    /**
     * Queued objects need no extra work here: every tag and key yields no error.
     */
    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? {
        // Do nothing all is okay
        return null
    }

    /**
     * Loads all comment ids synchronously and lets RepositoryHelper turn the answer into SyncData.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        val answer = oa.communityX().synchronization().loadCommentIds().syncResult()
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, answer)
    }

    /**
     * Loads full comments for the given ids synchronously and lets RepositoryHelper convert the
     * answer.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        val answer = oa.communityX().synchronization().loadComments(ids).syncResult()
        return RepositoryHelper.handleFetchObjectsOoiListResult(this, answer)
    }

    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        // JSON that cannot be parsed, or a comment that is not syncable, is logged and answered
        // with no result and a ContinueWithObjectError(false).
        val comment = dbJson.fromJson(json, Comment::class.java)
            ?.takeIf { SyncUtils.isSyncable(it) }
            ?: run {
                syncLogger.e(
                    CommentsRepository::class.java.simpleName,
                    "${this.type.identifier}: createObjectOnServer(): comment is not valid: $json"
                )
                return SyncData(null, ContinueWithObjectError(false))
            }

        // Check if the comment belongs to the current user
        RepositoryHelper.checkObjectBelongsToUser(this, comment)
            ?.let { return it }

        // Check if the ooi referenced is already mapped to a server id
        val forOoiId = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIdsOrFail(listOfNotNull(comment.`for`?.id))
            ?.firstOrNull()
            ?: run {
                syncLogger.e(
                    CommentsRepository::class.java.simpleName,
                    "${this.type.identifier}: createObjectOnServer(): related ooi is not synced yet - skipping comment upload"
                )
                return SyncData(null, ContinueWithObjectError(false))
            }

        // The helper is created before the payload because its uploadImages and uploadPrimaryImage
        // fill the payload's image fields, and handleCreateObjectResult receives it as well.
        val imageUploadHelper = Repository.ImageUploadHelper.createBlocking(oa.context, comment)

        // The server assigns the id, so id and local id are removed, and the target reference is
        // rewritten to the backend id found above.
        val commentForUpload = comment.newBuilder()
            .id(null)
            .clearLocalId() // id should not be sent for new objects
            .images(imageUploadHelper.uploadImages)
            .primaryImage(imageUploadHelper.uploadPrimaryImage)
            .forOoi(
                comment.`for`
                    .newBuilder()
                    .id(forOoiId)
                    .build()
            )
            .meta(
                comment.meta.safeBuilder()
                    // Add the local comment id for the ids mapping
                    .externalInfo(IdObject.builder().id(comment.getLocalId()).build() as IdObject)
                    .build()
            )
            .build()

        val answer = oa.communityX().synchronization()
            .createComment(SyncUtils.asUploadJson(commentForUpload))
            .syncResult()
        // The result is computed from the raw answer first. Cache invalidation then uses the
        // server's copy, whose target id is a backend id, and runs only when the answer holds a
        // comment.
        val result = RepositoryHelper.handleCreateObjectResult(this, imageUploadHelper, answer)

        val createdComment = answer.getOrNull()
        if (createdComment != null) {
            invalidateCachedObjects(createdComment)
        }

        return result
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        // Same validity handling as createObjectOnServer; there is no ownership check on update.
        val comment = dbJson.fromJson(json, Comment::class.java)
            ?.takeIf { SyncUtils.isSyncable(it) }
            ?: run {
                syncLogger.e(
                    CommentsRepository::class.java.simpleName,
                    "${this.type.identifier}: updateObjectOnServer(id=$id): comment is not valid: $json"
                )
                return SyncData(null, ContinueWithObjectError(false))
            }

        // Check if the ooi referenced is already mapped to a server id
        val forOoiId = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIdsOrFail(listOfNotNull(comment.`for`?.id))?.firstOrNull()
            ?: run {
                syncLogger.e(
                    CommentsRepository::class.java.simpleName,
                    "${this.type.identifier}: updateObjectOnServer(id=$id): related ooi is not synced yet - skipping comment upload"
                )
                return SyncData(null, ContinueWithObjectError(false))
            }

        val imageUploadHelper = Repository.ImageUploadHelper.createBlocking(oa.context, comment)

        // Unlike creation, the id is kept and the server id is passed separately below.
        // externalInfo is set to null, so the local-id marker used for id mapping is not sent
        // again.
        val commentForUpload = comment.newBuilder()
            .clearLocalId()
            .images(imageUploadHelper.uploadImages)
            .primaryImage(imageUploadHelper.uploadPrimaryImage)
            .forOoi(
                comment.`for`
                    .newBuilder()
                    .id(forOoiId)
                    .build()
            )
            .meta(
                comment.meta.safeBuilder()
                    .externalInfo(null)
                    .build()
            )
            .build()

        val answer = oa.communityX().synchronization()
            .updateComment(
                id,
                SyncUtils.asUploadJson(commentForUpload)
            )
            .syncResult()
        // As with creation, the result is built before caches are invalidated, and invalidation
        // happens only when the server returns a comment.
        val result = RepositoryHelper.handleUpdateObjectResult(this, id, imageUploadHelper, answer)

        val updatedComment = answer.getOrNull()
        if (updatedComment != null) {
            invalidateCachedObjects(updatedComment)
        }

        return result
    }

    /**
     * The server delete runs first. Caches are invalidated only when it succeeds and the stored
     * JSON was supplied and parses. The helper's result is returned either way.
     */
    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        val answer = oa.communityX().synchronization().deleteComment(id).syncResult()
        val result = RepositoryHelper.handleDeleteObjectResult(this, id, answer)

        if (answer.isSuccess && json != null) {
            val comment = dbJson.fromJson(json, Comment::class.java)

            if (comment != null) {
                invalidateCachedObjects(comment)
            }
        }

        return result
    }

    // - Convenience

    fun getAssessmentFor(ooiId: String): Pair<String, Double>? {
        val now = System.currentTimeMillis()

        // Uses the backend id when a mapping exists and falls back to the id as given.
        val remapLocalIds = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIds(listOf(ooiId))
        val ooiIdForStore = remapLocalIds?.get(ooiId) ?: ooiId

        // Selects the backend id and the assessment of stored comments whose target id matches and
        // whose assessment is above 0.
        val queryWithoutTime = SyncEngineObjectStoreQuery.builder()
            .selectedStringProperties(setOf("backendId"))
            .selectedDoubleProperties(setOf("json.assessment"))
            .equalStringProperties(mapOf("json.for.id" to ooiIdForStore))
            // Only comments with an assessment above 0
            .greaterThanDoubleProperties(mapOf("json.assessment" to 0.0))
            .build()

        val result = syncEngine.query(queryWithoutTime)

        // Only the first returned row is read; if several comments match, which one is used
        // depends on the store's result order.
        val commentId = if (result.isNotEmpty()) result[0].getString("backendId") else null
        val assessment = if (result.isNotEmpty()) result[0].getDouble("json.assessment") else null

        // Example: a row with backendId "c1" and assessment 4.0 gives Pair("c1", 4.0). No row, a
        // missing backend id or a non-positive assessment gives null.
        return if (commentId != null && assessment != null && assessment > 0.0)
            Pair(commentId, assessment)
        else null
    }

    @JvmOverloads
    fun loadCommentSnippets(
        query: CommentsRepositoryQuery,
        cachingOptions: CachingOptions? = null
    ): PageableRequest<CommentSnippet> {
        // A chained pager over query.mCount items: one lambda loads an id block for an offset and
        // count through loadIds, and the other loads snippets for what the pager passes in. Both
        // use the same cachingOptions.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { oa.contents().loadCommentSnippets(it, cachingOptions) },
            { offset, count -> loadIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    @JvmOverloads
    fun loadComments(
        query: CommentsRepositoryQuery,
        cachingOptions: CachingOptions? = null
    ): PageableRequest<Comment> {
        // Same chaining as loadCommentSnippets, but it loads full comments instead of snippets.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { oa.contents().loadComments(it, cachingOptions) },
            { offset, count -> loadIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    // region: Blocking helpers

    override fun createBlocking(item: Comment): Comment? {
        // An unsyncable item is rejected before anything is written, and the method returns null.
        if (!SyncUtils.isSyncable(item)) return null

        // One timestamp is used for createdAt, lastModifiedAt and the create call, so all three
        // match.
        val timestamp = TimestampUtils.iso8601Timestamp()

        val updatedMeta = item.meta
            .safeBuilder()
            .timestamp(
                // Update both timestamps for a newly created item
                item.meta?.timestamp
                    .safeBuilder()
                    .createdAt(timestamp)
                    .lastModifiedAt(timestamp)
                    .build()
            )
            .build()

        // Use the long text as teaser text
        val updatedTeaserText = item.texts?.long

        // Any stored teaser is replaced by the long text; a comment without texts ends up with a
        // null teaser.
        val updatedComment = item.newBuilder()
            .meta(updatedMeta)
            .teaserText(updatedTeaserText)
            .build()
        // The target object's id is passed as the first argument, next to the full JSON and the
        // snippet JSON.
        val result = syncEngine.create(
            updatedComment.`for`.id,
            dbJson.asJson(updatedComment),
            dbJson.asSnippetJson(updatedComment),
            timestamp
        )

        // Only a successful write refreshes the cached ids and sends the create broadcast with
        // local and backend ids; otherwise null is returned silently.
        val createdItem = result?.let { dbJson.fromJson(it, Comment::class.java) }
        if (createdItem != null) {
            refreshCachedIds()
            sendCreateBroadcast(
                createdItem.getLocalId(),
                createdItem.getBackendId()
            )
        }

        return createdItem
    }

    override fun updateBlocking(item: Comment): Comment? {
        // An item without a local id cannot be addressed in the store, so it returns null even
        // before the syncability check.
        val localId = item.getLocalId() ?: return null

        if (!SyncUtils.isSyncable(item)) return null

        val timestamp = TimestampUtils.iso8601Timestamp()

        // Only lastModifiedAt changes; createdAt and the other timestamp fields are carried over
        // from the existing meta.
        val updatedTimestamp = item.meta?.timestamp
            .safeBuilder()
            .lastModifiedAt(timestamp)
            .build()
        val updatedMeta = item.meta
            .safeBuilder()
            .timestamp(updatedTimestamp)
            .build()

        val updatedComment = item.newBuilder()
            .meta(updatedMeta)
            .build()
        // The store entry is addressed by the local id, and the teaser text is left as it was,
        // unlike in createBlocking.
        val result = syncEngine.update(
            localId,
            dbJson.asJson(updatedComment),
            dbJson.asSnippetJson(updatedComment)
        )

        // A successful update sends an update broadcast but, unlike creation, does not refresh the
        // cached ids.
        val updatedItem = result?.let { dbJson.fromJson(it, Comment::class.java) }
        if (updatedItem != null) {
            sendUpdateBroadcast(
                updatedItem.getLocalId(),
                updatedItem.getBackendId()
            )
        }

        return updatedItem
    }

    // endregion

    companion object {
        /**
         * Bundle keys read by newItem: the related object, the assessment, the text, the
         * experiencedAt time in milliseconds and a serializable Label.
         */
        const val ARG_RELATED_OOI = "relatedOoi"
        const val ARG_ASSESSMENT = "assessment"
        const val ARG_TEXT = "text"
        const val ARG_EXPERIENCED_AT = "experiencedAt"
        const val ARG_LABEL = "label"
    }
}
