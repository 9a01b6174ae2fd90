package app.live

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.extensions.metaBuilder
import com.zendelix.gozo.R
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OA
import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.Utils
import com.zendelix.sdk.failIfNull
import com.zendelix.sdk.chain
import com.zendelix.sdk.transform
import com.zendelix.sdk.transformResult
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

/**
 * Base live data for creating and editing an ooi of type [T].
 */
abstract class OoiEditLiveData<T : OoiDetailed>(
    application: Application,
    private val repository: Repository<T>,
    private val foreignRepository: ForeignContentRepository<T>?,
    ooiId: String?,
    private val initialArgs: Bundle?,
    intentFilters: Array<IntentFilter>?
) : RevertableLiveData<T>(application, intentFilters) {

    init {
        // A ForeignContentRepository is only used through foreignRepository after a failed load,
        // never as the default repository.
        require(repository !is ForeignContentRepository<*>) { "repository must not be a ForeignContentRepository" }
    }

    var ooiId: String? = ooiId
        private set

    /** An internal queue for callbacks that must be called even if new data could be set inbetween. */
    var pendingCallbacks: Queue<() -> Unit> = LinkedList()
        private set

    /**
     * The currently active repository. Starts as the default [repository]
     * but can change.
     */
    var activeRepository: Repository<T> = repository
        private set

    /** A helper variable to prevent simultaneous saves. */
    private var saving = false

    private val images: MutableSet<Image> = mutableSetOf()

    /** Whether user meta data is added before a new ooi is created. */
    protected open val isSyncEnabled: Boolean = true

    /**
     * Applies [block] to a builder of [data] and returns the built result.
     */
    protected abstract fun applyChanges(data: T, block: (OoiDetailedBuilder<*, *>) -> Unit): T

    /**
     * Update current data with images that were added.
     *
     * @param image Added image
     */
    fun attachImage(image: Image): Boolean {
        value?.let { data ->

            val newDataSet = applyChanges(data) {
                it.addImage(image, true)
                if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                    it.primaryImage(image)
                }
            }
            // Removing first replaces an equal image already in the set with the new instance, for
            // example one that now has meta.
            images.remove(image)
            images.add(image)

            saveAndSet(newDataSet)
            return true
        }
        return false
    }

    /**
     * Update current data with images that were added.
     *
     * @param image Added image
     * The image gets the IS_GALLERY relation, and also IS_PRIMARY if there is no primary image yet.
     */
    fun addImage(image: Image): Boolean {
        val data = value

        oax.configuration.logger.d(javaClass.simpleName, "addImage() called")

        return if (data != null) {
            // The first image of an ooi without a primary image becomes primary; every added image
            // is a gallery image.
            val imageWithRelations: Image = if(data.primaryImage == null ) {
                image.newBuilder().addRelation(ImageSnippet.Relation.IS_PRIMARY)
                    .addRelation(ImageSnippet.Relation.IS_GALLERY).build()
            } else {
                image.newBuilder().addRelation(ImageSnippet.Relation.IS_GALLERY).build()
            }
            oax.configuration.logger.d(javaClass.simpleName,"Added Relations: " + ImageSnippet.Relation.IS_GALLERY + ", isPrimaryImage: " + (data.primaryImage != null) )
            // The image is attached right away and attached again with user meta once the profile
            // is loaded, so a missing user still keeps the image.
            attachImage(imageWithRelations)
            UserProfileLoader.getInstance(
                getApplication()
            ).observeForeverOnce { user: User? ->
                if (user != null) {
                    attachImage(
                        imageWithRelations.newBuilder()
                            .meta(
                                buildMeta(
                                    image.type,
                                    image.meta,
                                    user
                                )
                            ).build()
                    )
                }
            }
            true
        } else {
            oax.configuration.logger.d(javaClass.simpleName,"data is null")
            false
        }
    }

    fun newImage(uri: String): Image? {
        val identifier = value
        // New images are only created for data that already has an id.
        return if (identifier?.id != null) {
            RepositoryManager
                .instance(getApplication())
                .images.newItem(
                Bundle().also {
                    it.putString(
                        "image_uri",
                        uri
                    )
                }
            )
        } else {
            null
        }
    }

    fun removeImage(image: Image): Boolean {
        value?.let { data ->

            val newDataSet = applyChanges(data) { builder ->
                builder.removeImage(image)
                images.remove(image)
                // The primary image is cleared when the removed image is primary by relation or
                // equal to the current primary image.
                if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)
                        || data.primaryImage == image) {
                    builder.primaryImage(null)
                }
            }
            saveAndSet(newDataSet)
            return true
        }
        return false
    }

    /**
     * Returns a copy of the images added while editing.
     */
    fun getImages(): MutableSet<Image> {
        // A copy is returned so callers cannot change the set of images to be created on save.
        return images.toMutableSet()
    }

    /** Takes the id of the current value (set once a new item was created) and loads it again. */
    fun resetOoiId() {
        ooiId = value?.id ?: ooiId
        refreshData()
    }

    /**
     * Clears the saved value and the ooiId, so that the next save creates a new ooi.
     */
    fun clearSavedData() {
        // With ooiId null the next save creates a new ooi.
        discardSaved()
        ooiId = null
    }

    /**
     * Stores data to be saved. [callback] will be called after the successful or unsuccessful
     * request.
     *
     * @param triggerSync If true then a sync with the backend is requested.
     * @param ignoreDatabaseUpdateCallback if true the live data value isn't set to the result of an update.
     * @param callback Gets invoked after the call has been made.
     */
    open fun saveData(
        triggerSync: Boolean = true,
        ignoreDatabaseUpdateCallback: Boolean = false,
        callback: (() -> Unit)? = null
    ) {
        // Only one save runs at a time. A second call while saving queues its callback so it still
        // fires when the running save finishes in reset().
        if (saving) {
            // Already in progress. Store callback for later use.
            callback?.let { pendingCallbacks.add(it) }
            return
        }

        // canSave() builds the same create, update or delete request that is sent below; a null
        // request means nothing valid to save and no callback is queued or invoked.
        if (!canSave()) {
            return
        }

        val data = value

        // No id yet means the ooi does not exist in the repository, so a create is issued. With
        // sync enabled the user profile is awaited first so author, source and permissions can be
        // filled in.
        if (ooiId == null && data != null) {
            saving = true

            callback?.let { pendingCallbacks.add(it) }

            if (isSyncEnabled) {
                UserProfileLoader.getInstance(getApplication())
                    .observeForeverOnce { user: User? ->
                        saveWithUser(data, triggerSync, user)
                    }
            } else {
                activeRepository.create(data).failIfNull()
                    .wrapWithOwner(this)
                    .async(createResultHandler(this, triggerSync, false, false))
            }

        } else if (hasSavedValue && ooiId != null && data != null) {
            saving = true

            callback?.let { pendingCallbacks.add(it) }

            activeRepository.update(data).failIfNull()
                .wrapWithOwner(this)
                .async(createResultHandler(this, triggerSync, !ignoreDatabaseUpdateCallback, false))

        } else if (hasSavedValue && ooiId != null && data == null) {
            saving = true

            callback?.let { pendingCallbacks.add(it) }

            // Delete skips wrapWithOwner, so images and documents are not created; only the active
            // repository type is synced.
            activeRepository.delete(savedValueForUndo).failIfNull()
                .transform { deletedData ->
                    Pair(deletedData, listOf(activeRepository.type))
                }
                .async(createResultHandler(this, triggerSync, isDelete = true))
        }
    }

    /** Save current data. */
    open fun save() {
        saveData()
    }

    private fun saveWithUser(data: T, triggerSync: Boolean, user: User?) {
        val postSave = withUserMeta(data, user)
        // The value is replaced before create so observers see the meta that is being saved.
        value = postSave

        activeRepository.create(postSave).failIfNull()
            .wrapWithOwner(this)
            .async(createResultHandler(this, triggerSync, false, false))
    }

    /**
     * Returns whether current data has relevant changes not yet saved and is valid.
     *
     * @return True if validated data differ from saved data.
     */
    open fun canSave(): Boolean {
        val data = value
        if (ooiId == null && data != null) {
            return activeRepository.create(data) != null
        } else if (hasSavedValue && ooiId != null && data != null) {
            return activeRepository.update(data) != null
        } else if (hasSavedValue && ooiId != null && data == null) {
            return activeRepository.delete(savedValueForUndo) != null
        }
        return false
    }

    /**
     * Add auto filled user data to the data builder instance.
     *
     * @return The updated data instance.
     */
    protected open fun withUserMeta(data: T, user: User?): T {
        // Set additional meta information:
        // Author, Source, Permissions
        if (user != null
            && (data.meta == null
                    || data.meta.author == null
                    || data.meta.source == null
                    || (getApplication().resources.getBoolean(R.bool.dms__enabled)
                    && data.meta.permissions.isNullOrEmpty()))) {
            return applyChanges(data) { builder ->
                builder.meta(buildMeta(data.type, data.meta, user))
            }
        }

        return data
    }

    /**
     * Helper method to set/correct meta/permission objects.
     */
    protected fun buildMeta(
        ooiType: OoiType,
        meta: Meta?,
        user: User
    ): Meta {
        // Existing author and source are kept; only missing values are taken from the user.
        val author = meta?.author ?: Author.builder()
            .id(Utils.getBackendId(user) ?: user.id)
            .workflow(Meta.WorkflowState.PUBLISHED)
            .profileImageId(user.primaryImage?.id)
            .name(user.title)
            .build()
        val source = meta?.source ?: user.meta?.source
        val permissions: MutableSet<Permission>?

        if (getApplication().resources.getBoolean(R.bool.dms__enabled)
            && meta?.permissions.isNullOrEmpty()) {
            // Permissions come from the user's entry for this ooi type, with the suffix "Of"
            // removed from each raw value; values that Permission.from maps to null are dropped.
            permissions = user.permissions?.content?.firstOrNull { it.type == ooiType }?.permissions?.mapNotNull {
                Permission.from(it.mRawValue.removeSuffix("Of"))
            }?.toMutableSet()
        } else {
            // Without DMS, or with existing permissions, the permissions are kept as they are.
            permissions = meta?.permissions
        }

        return meta.metaBuilder()
            .author(author)
            .source(source)
            .permissions(permissions)
            .build()
    }

    fun getActiveType(): Repository.Type {
        return activeRepository.type
    }

    /**
     * Ends the current save and invokes all pending callbacks.
     */
    override fun reset() {
        // The flag is cleared before callbacks run so a callback may start a new save. Every
        // queued callback is invoked once, then the queue is emptied.
        saving = false

        // call all pending invokes to ensure that all callbacks are called
        val callbacks = pendingCallbacks
        pendingCallbacks = LinkedList()
        for (callback in callbacks) {
            callback.invoke()
        }

        callbacks.clear()

        super.reset()
    }

    /**
     * Loads the ooi for [ooiId] or creates a new item if there is none.
     * If the ooi can't be loaded, the foreign content repository is used instead when it is enabled.
     */
    override fun refreshData() {
        val ooiId = ooiId
        if (ooiId == null) {
            @Suppress("UNCHECKED_CAST")
            if (!hasSavedValue) {
                // Without a saved value a fresh item is built from initialArgs; otherwise the
                // current value is posted again.
                postValue(repository.newItem(initialArgs))
            } else {
                postValue(value)
            }

        } else {
            repository.load(ooiId).async {
                if (it != null) {
                    // A reload keeps unsaved changes (as without an id above): a sync's reload replaced them before their save.
                    if (!hasSavedValue) value = it
                } else {
                    if (getApplication().resources.getBoolean(R.bool.dms__enabled) && foreignRepository != null) {
                        // When the ooi is not in the default repository, editing switches to the
                        // foreign repository and all later create, update and delete calls go
                        // there.
                        activeRepository = foreignRepository

                        // Without a value yet the foreign ooi is prepared for editing; otherwise
                        // it is only reloaded.
                        if (!isNonNullValueSet()) {
                            foreignRepository.prepareEdit(ooiId).async { detailed ->
                                postValue(detailed)
                            }
                        } else {
                            foreignRepository.load(ooiId).async { detailed ->
                                postValue(detailed)
                            }
                        }
                    } else {
                        postValue(null)
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Chains the creation of the added images and documents to the save request and collects
         * the repository types that need a sync.
         */
        private fun <T : OoiDetailed> BaseRequest<T>.chainDependencies(
            application: Application,
            repositoryType: Repository.Type,
            images: Collection<Image>,
            documents: Collection<Document>
        ): BaseRequest<Pair<T, List<Repository.Type>>> {
            val request = chain { data ->
                val manager = RepositoryManager.instance(application)
                manager.images.createOrUpdateImages(images).transformResult { result ->
                    // images have to be synced too if creating them failed or some are still unsynced
                    val imagesUnsynced = result.isFailure || manager.unsyncedObjectsLiveData.value
                        ?.get(Repository.Type.IMAGES)
                        ?.intersect(CollectionUtils.asIdSet(data.images))
                        ?.isNotEmpty() == true
                    // The result always contains the type of the saved ooi; IMAGES is appended
                    // when needed, giving for example [type, IMAGES].
                    val types = if (imagesUnsynced) {
                        listOf(repositoryType, Repository.Type.IMAGES)
                    } else {
                        listOf(repositoryType)
                    }
                    Result.success(Pair(data, types))
                }
            }
            // Without documents the image step alone is the whole chain.
            if (documents.isEmpty()) {
                return request
            }
            return request.chain { dataTypesPair ->
                val manager = RepositoryManager.instance(application)
                // Only a Facility has documents, so other types check the unsynced list against an
                // empty set.
                val facilityDocuments = (dataTypesPair.first as? Facility)?.documents ?: emptyList()
                manager.documents.createDocuments(documents).transformResult { result ->
                    val documentsUnsynced = result.isFailure || manager.unsyncedObjectsLiveData.value
                        ?.get(Repository.Type.DOCUMENTS)
                        ?.intersect(CollectionUtils.asIdSet(facilityDocuments))
                        ?.isNotEmpty() == true
                    val types = if (documentsUnsynced) {
                        // DOCUMENTS is appended to the types from the image step, for example
                        // [type, IMAGES, DOCUMENTS].
                        dataTypesPair.second + Repository.Type.DOCUMENTS
                    } else {
                        dataTypesPair.second
                    }
                    Result.success(Pair(dataTypesPair.first, types))
                }
            }
        }

        /**
         * Wraps a save request so that the images and documents of [repositoryLiveData] are
         * created as well. The result pairs the saved data with the types to sync.
         */
        private fun <T : OoiDetailed> BaseRequest<T>.wrapWithOwner(
            repositoryLiveData: OoiEditLiveData<T>
        ): BaseRequest<Pair<T, List<Repository.Type>>> {
            val application = repositoryLiveData.getApplication()
            // Type and images are read when the request is built, so later edits do not change
            // this save.
            val repositoryType = repositoryLiveData.activeRepository.type
            val images = repositoryLiveData.getImages()
            val documents = (repositoryLiveData as? FacilityDetailViewModel)?.documents ?: emptyList()
            return chainDependencies(application, repositoryType, images, documents)
        }

        private fun <T : OoiDetailed> createResultHandler(
            liveData: OoiEditLiveData<T>,
            triggerSync: Boolean,
            setLiveDataValue: Boolean = true,
            isDelete: Boolean
        ): (Pair<T, List<Repository.Type>>?) -> Unit {
            val applicationContext = liveData.getApplication()
            val ownerRef = WeakReference(liveData)

            // The owner is held weakly so a pending request does not keep this live data alive; if
            // it is gone, only the sync request still runs.
            return { bundle ->
                if (bundle?.first != null) {
                    val owner = ownerRef.get()
                    if (owner != null) {
                        if (isDelete) {
                            owner.ooiId = null

                            if (setLiveDataValue) {
                                owner.value = null
                            }

                        } else {
                            // After a create the new id is stored, so the next save becomes an
                            // update.
                            owner.ooiId = bundle.first.id

                            if (setLiveDataValue) {
                                owner.value = bundle.first
                            }
                        }

                        // reset() runs after the new id and value are set, so the saving flag is
                        // cleared and pending callbacks run last.
                        owner.reset()
                    }

                    if (triggerSync) {
                        // The sync covers every type collected by the chain, including images or
                        // documents that are still unsynced.
                        RepositoryManager.instance(applicationContext).requestSync(bundle.second)
                    }
                } else {
                    val methodName = if (isDelete) {
                        "delete()"
                    } else {
                        "create()/update"
                    }
                    // We've done some pre-checks, so this should never happen
                    OA.sharedConfiguration?.logger?.e(
                        javaClass.name,
                        "Fatal: canSave() returned ´true though repository.$methodName returns false"
                    )
                    val owner = ownerRef.get()
                    if (owner != null) {
                        // On failure the save still ends so pending callbacks run and saving is
                        // possible again.
                        owner.reset()
                    }
                }
            }
        }
    }

}
