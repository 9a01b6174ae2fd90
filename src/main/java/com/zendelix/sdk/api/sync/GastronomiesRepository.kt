/*
 * Syncs gastronomies. It builds new local items from Bundle arguments, stores local creates and
 * updates in the sync engine with fresh timestamps and a workflow state, and turns each server
 * step into a communityX().synchronization() request whose result goes to a RepositoryHelper
 * handler. Before create and update uploads, ImageUploadHelper supplies the images and primary
 * image to send. The same helper is then passed to the result handler. Query loading chains
 * loadIds with content loaders page by page. handleQueue does nothing.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

import resources.R

/**
 * The [Repository] for syncing gastronomies.
 *
 * @constructor Creates a new [GastronomiesRepository].
 */
class GastronomiesRepository internal constructor(
  oa: OAX,
  syncLogger: Logger
) : Repository<Gastronomy>(oa, Repository.Type.GASTRONOMIES, syncLogger) {

  companion object {
    /**
     * A [String] key for the gastronomy's title which OPTIONALLY can be passed to
     * [newItem], see there for more.
     */
    const val ARG_TITLE = "title"

    /**
     * A [String] key for the gastronomy's description which OPTIONALLY can be passed to
     * [newItem], see there for more.
     */
    const val ARG_TEXT = "text"

    /**
     * An [ApiLocation] key for the gastronomy object's location which OPTIONALLY can
     * be passed to [newItem], see there for more.
     */
    const val ARG_LOCATION = "location"
  }

  override val objectClass: Class<Gastronomy>
    get() = Gastronomy::class.java

  /**
   * Keyed by field name: images merge as an id-object array, while labels and properties merge as
   * sets.
   */
  override fun mergeStrategies() = mapOf(
    "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
    "labels" to MergeStrategy.SET_MERGE,
    "properties" to MergeStrategy.SET_MERGE
  )

  /**
   * @inheritdoc
   *
   * This method returns a [Gastronomy] object, filled with the given [title], [text] an
   * [ApiLocation]. The [Gastronomy]'s `meta.workflow` is set to [Meta.WorkflowState.NEW].
   *
   * @see [Gastronomy]
   */
  override fun newItem(args: Bundle?): Gastronomy {
    val title = args?.getString(ARG_TITLE)
    val text = args?.getString(ARG_TEXT)
    // With a null Bundle, title, text and location all stay null. The location is read only when
    // args is present.
    val location = args?.let {
      BundleUtils.getApiLocation(args, ARG_LOCATION)
    }

    // One generated id fills both id and localId.
    val localId = SyncEngine.generateId(type)
    // The same text becomes both the teaser text and the long text.
    return Gastronomy.builder()
      .id(localId)
      .localId(localId)
      .title(title)
      .teaserText(text)
      .texts(Texts.builder().longText(text).build())
      .point(location)
      .meta(Meta.builder().workflow(Meta.WorkflowState.NEW).build())
      .build()
  }

  override fun updateBlocking(item: Gastronomy): Gastronomy? {
    // Items without a local id return null before the syncability check.
    val localId = item.getLocalId() ?: return null

    if (!SyncUtils.isSyncable(item)) {
      return null
    }

    val metaBuilder = item.meta.safeBuilder()
    // The workflow is forced to NEW only when the reset_workflow_state_on_update resource is
    // false. When it is true, the workflow already in meta is kept.
    if (!oa.context.resources.getBoolean(R.bool.reset_workflow_state_on_update)) {
      metaBuilder.workflow(Meta.WorkflowState.NEW)
    }

    val gastronomy = item.newBuilder()
      .meta(
        metaBuilder
          .timestamp((item.meta?.timestamp).safeBuilder().lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
          .build()
      )
      .build()

    // The engine's stored JSON is decoded and broadcast. A null result from the engine returns
    // null and sends no broadcast.
    return syncEngine.update(localId, dbJson.asJson(gastronomy), dbJson.asSnippetJson(gastronomy))?.let {
      dbJson.fromJson(it, Gastronomy::class.java)
    }?.also {
      sendUpdateBroadcast(it.getLocalId(), it.backendId)
    }
  }

  /**
   * Unlike updateBlocking, no local id is required here.
   */
  override fun createBlocking(item: Gastronomy): Gastronomy? {
    if (!SyncUtils.isSyncable(item)) {
      return null
    }

    val metaBuilder = item.meta.safeBuilder()
    if (!oa.context.resources.getBoolean(R.bool.reset_workflow_state_on_update)) {
      metaBuilder.workflow(Meta.WorkflowState.NEW)
    }

    // A single timestamp serves as createdAt, as lastModifiedAt and as the value passed to
    // syncEngine.create, so all three match.
    val now = TimestampUtils.iso8601Timestamp()

    // The teaser text is replaced by texts.long. For example, a teaser "B" with a long text "A" is
    // stored with the teaser "A".
    val gastronomy = item.newBuilder()
      .meta(
        metaBuilder
          .timestamp((item.meta?.timestamp).safeBuilder().createdAt(now).lastModifiedAt(now).build())
          .build()
      )
      .teaserText(item.texts?.long)
      .build()

    return syncEngine.create(null, dbJson.asJson(gastronomy), dbJson.asSnippetJson(gastronomy), now)?.let {
      dbJson.fromJson(it, Gastronomy::class.java)
    }?.also {
      // After a successful create, the cached ids are refreshed before the create broadcast goes
      // out.
      refreshCachedIds()
      sendCreateBroadcast(it.getLocalId(), it.backendId)
    }
  }

  /**
   * Returns a pageable that can be used to load gastronomy [Gastronomy] objects matching the
   * [query] by conveniently chaining [loadIds] with `contents().loadGastronomies`.
   *
   * @see [RequestFactory.createChainedPagerRequest]
   */
  @JvmOverloads
  fun loadGastronomies(
    query: GastronomiesRepositoryQuery,
    cachingOptions: CachingOptions? = null
  ): PageableRequest<Gastronomy> {
    // Each page's ids come from loadIds on a block query built from the pager's offset and count.
    // Gastronomies are then loaded through contents().loadGastronomies with the same
    // cachingOptions.
    return RequestFactory.createChainedPagerRequest(
      query.mCount,
      { oa.contents().loadGastronomies(it, cachingOptions) },
      { offset, count -> loadIds(query.newBlockQuery(offset, count), cachingOptions) }
    )
  }

  /**
   * Returns a pageable that can be used to load gastronomy [GastronomySnippet] objects matching the
   * [query] by conveniently chaining [loadIds] with `contents().loadGastronomySnippets`.
   *
   * @see [RequestFactory.createChainedPagerRequest]
   */
  @JvmOverloads
  fun loadGastronomySnippets(
    query: GastronomiesRepositoryQuery,
    cachingOptions: CachingOptions? = null
  ): PageableRequest<GastronomySnippet> {
    // Same chaining as loadGastronomies, but snippets are loaded instead of full objects.
    return RequestFactory.createChainedPagerRequest(
      query.mCount,
      { oa.contents().loadGastronomySnippets(it, cachingOptions) },
      { offset, count -> loadIds(query.newBlockQuery(offset, count), cachingOptions) }
    )
  }

  /**
   * Always returns `false`: syncing is disabled for this content type.
   */
  override fun syncShouldStart(syncTrigger: SyncTrigger): Boolean {
    return false
  }

  override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
    // The server's id list is handed to RepositoryHelper, which turns it into the SyncData of
    // ResultIdObjects.
    return oa.communityX().synchronization()
      .loadGastronomyIds()
      .syncResult()
      .let { RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, it) }
  }

  override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
    return oa.communityX().synchronization()
      .loadGastronomies(ids)
      .syncResult()
      .let { RepositoryHelper.handleFetchObjectsOoiListResult(this, it) }
  }

  override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
    val gastronomy = dbJson.fromJson(json, Gastronomy::class.java)

    if (!SyncUtils.isSyncable(gastronomy)) {
      GastronomiesRepository::class.java.simpleName.let {
        syncLogger.e(it, "${type.identifier}: createObjectOnServer(): gastronomy is not valid: $json")
      }
      // An invalid object is logged and returned with ContinueWithObjectError(false), and no
      // request is sent.
      return SyncData(null, ContinueWithObjectError(false))
    }

    val manager = RepositoryManager.instance(oa.context)
    // Objects belonging to the local user always pass. Other objects pass only when their author
    // is empty.
    if (!manager.userProfile.isLocalUserObject(gastronomy)) {
      // Remove gastronomies that have an author set which isn't the local user.
      if (!manager.utils().hasEmptyAuthor(gastronomy)) {
        GastronomiesRepository::class.java.simpleName.let {
          syncLogger.e(it, "${type.identifier}: createObjectOnServer(id=${gastronomy.getLocalId()}): removing object because it has" +
            "an invalid author set${json}")
        }

        // Returned with ContinueWithObjectError(true), unlike the false flag used for invalid
        // objects. The log text says the object is being removed.
        return SyncData(null, ContinueWithObjectError(true))
      }
    }

    // Image uploads are prepared blocking, before the upload object is built. The helper's upload
    // lists replace images and primaryImage.
    val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, gastronomy)

    // The local id travels in meta.externalInfo, because id and localId are cleared from the
    // upload object below.
    val externalInfo = IdObject.builder()
      .id(gastronomy.getLocalId())
      .build() as IdObject

    val uploadObject = gastronomy.newBuilder()
      .id(null)
      .clearLocalId()
      .images(imageUploadHelper.uploadImages)
      .primaryImage(imageUploadHelper.uploadPrimaryImage)
      .meta(gastronomy.meta.safeBuilder().externalInfo(externalInfo).build())
      .build()

    return oa.communityX().synchronization()
      .createGastronomy(SyncUtils.asUploadJson(uploadObject))
      .syncResult()
      .let { RepositoryHelper.handleCreateObjectResult(this, imageUploadHelper, it) }
  }

  override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject> {
    // Here the id parameter addresses the server object. The local id is cleared and externalInfo
    // is set to null before sending.
    val gastronomy = dbJson.fromJson(json, Gastronomy::class.java)

    if (!SyncUtils.isSyncable(gastronomy)) {
      GastronomiesRepository::class.java.simpleName.let {
        syncLogger.e(it, "${type.identifier}: updateObjectOnServer(id=$id): gastronomy is not valid: $json")
      }
      return SyncData(null, ContinueWithObjectError(false))
    }

    val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, gastronomy)

    val uploadObject = gastronomy.newBuilder()
      .images(imageUploadHelper.uploadImages)
      .primaryImage(imageUploadHelper.uploadPrimaryImage)
      .clearLocalId()
      // The external info is not sent when updating the object on the server
      .meta(gastronomy.meta.safeBuilder().externalInfo(null).build())
      .build()

    return oa.communityX().synchronization()
      .updateGastronomy(id, SyncUtils.asUploadJson(uploadObject))
      .syncResult()
      .let { RepositoryHelper.handleUpdateObjectResult(this, id, imageUploadHelper, it) }
  }

  /**
   * The json argument is ignored, and only the id is sent for deletion.
   */
  override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
    return oa.communityX().synchronization()
      .deleteGastronomy(id)
      .syncResult()
      .let { RepositoryHelper.handleDeleteObjectResult(this, id, it) }
  }

  override fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError? {
    // No-op
    return null
  }

}
