/*
 * Keeps one user profile in the sync engine and syncs it with the backend through profile load and
 * update calls. The profile is seeded locally under a fixed id with a timestamp built from 0.
 * fetchAllIds reads the backend id and timestamp and links the seeded object to that id;
 * fetchObjectsFromServer then loads the whole profile. Local edits go through updateBlocking,
 * which stamps a new modification time, and updateObjectOnServer uploads them, while the create
 * and delete entry points throw or report not-allowed. After a sync without error, syncDidFinish
 * reconciles distance and temperature units between shared preferences and the stored profile.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle

import androidx.preference.PreferenceManager

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.chain
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.sync.RepositoryHelper.handleCreateObjectNotAllowed
import com.zendelix.sdk.api.sync.RepositoryHelper.handleDeleteObjectNotAllowed
import com.zendelix.sdk.api.sync.RepositoryHelper.handleFetchObjectsOoiListResult
import com.zendelix.sdk.api.sync.RepositoryHelper.handleResult
import com.zendelix.sdk.api.sync.RepositoryHelper.handleUpdateObjectResult
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ooi.DistanceUnits
import com.zendelix.sdk.objects.ooi.TemperatureUnits
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

import app.resids.StringResources

import kotlin.jvm.JvmStatic

import java.util.Locale

import units.UnitSystem

class UserProfileRepository(oa: OAX, syncLogger: Logger) :
    Repository<User>(oa, Repository.Type.USER_PROFILE, syncLogger) {

    companion object {

        /**
         * Placeholder id of the seeded profile; fetchAllIds passes it with the backend id to
         * syncEngine.updateSyncObjectId.
         */
        val USER_PROFILE_DEFAULT_ID = "user_profile"

        @JvmStatic
        fun userProfileDefaultLocalId(): String {
            // Built only from the type and the constant id, so every call gives the same local id;
            // the seed, syncDidFinish and callers of load all use it.
            return SyncEngine.generateId(Repository.Type.USER_PROFILE, USER_PROFILE_DEFAULT_ID)
        }

    }

    /**
     * Builds a User with only id and local id set, and stores the same JSON as the full object and
     * as the snippet. The timestamp is built from 0 rather than the current time.
     */
    private fun recreateDefaultUserProfile() {
        val objectLocalId = userProfileDefaultLocalId()

        val user = User.builder().id(USER_PROFILE_DEFAULT_ID).localId(objectLocalId)
            .build()

        val json = dbJson.asJson(user)

        syncEngine.create(
            null,
            json,
            snippetJson = json,
            timestamp = TimestampUtils.iso8601Timestamp(0)
        )
    }

    override val objectClass: Class<User> get() {
        return User::class.java
    }

    /**
     * The base initialisation runs first, then the default profile is seeded, so a profile object
     * exists before the first sync.
     */
    override fun lazyInit() {
        super.lazyInit()
        recreateDefaultUserProfile()
    }

    /**
     * Keys are User JSON field names: account, org and permission lists take the newest side,
     * image lists merge by object id, and the other lists merge as sets.
     */
    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return mapOf(
            "connectedAccounts" to MergeStrategy.TAKE_NEWEST,
            "logonOrgs" to MergeStrategy.TAKE_NEWEST,
            "permissions" to MergeStrategy.TAKE_NEWEST,
            "achievements" to MergeStrategy.SET_MERGE,
            "favoredSports" to MergeStrategy.SET_MERGE,
            "featureFlags" to MergeStrategy.SET_MERGE,
            "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
            "labels" to MergeStrategy.SET_MERGE,
            "outdoorQualifications" to MergeStrategy.SET_MERGE,
            "cymeVan" to MergeStrategy.SET_MERGE,
            "regions" to MergeStrategy.SET_MERGE
        )
    }

    /**
     * The base reset runs before the default profile is seeded again, so the store is not left
     * without a profile.
     */
    override fun reset() {
        super.reset()
        recreateDefaultUserProfile()
    }

    /**
     * Calls super.reset(), not super.safeReset(), and then seeds the default profile again.
     */
    override fun safeReset() {
        super.reset()
        recreateDefaultUserProfile()
    }

    override fun syncDidFinish(
        pid: Int,
        syncTrigger: SyncTrigger,
        syncError: SyncError?,
    ) {
        // The base handling runs first. Nothing else happens after a failed sync, or when no
        // profile is stored.
        super.syncDidFinish(pid, syncTrigger, syncError)

        if (syncError != null) {
            return
        }

        val context = oa.context
        val localPrefs = PreferenceManager.getDefaultSharedPreferences(context)

        // Goes through the overridden load, so the read is chained after canAutoLogin; a null
        // result ends the method.
        val user = load(userProfileDefaultLocalId()).sync() ?: return

        // This is a safety net for eventually synced user profiles
        // that don't have any DistanceUnits/TemperatureUnits set.
        val distanceUnitsKey = context.getString(StringResources.distanceUnitsKey)
        val localDistanceUnitsJson = localPrefs.getString(distanceUnitsKey, null)

        val temperatureUnitsKey = context.getString(StringResources.temperatureUnitsKey)
        val localTemperatureUnitsJson = localPrefs.getString(temperatureUnitsKey, null)

        // Preferences hold a UnitSystem name; a missing entry falls back to UnitSystem.DEFAULT,
        // and either value is then passed through forLocale with the default locale.
        val distanceUnits = (localDistanceUnitsJson?.let { UnitSystem.valueOf(it) } ?: UnitSystem.DEFAULT)
            .forLocale(Locale.getDefault())

        val temperatureUnits = (localTemperatureUnitsJson?.let { UnitSystem.valueOf(it) } ?: UnitSystem.DEFAULT)
            .forLocale(Locale.getDefault())

        // Only when the profile has both units does it win and overwrite the preferences. If
        // either is missing, the local values are written into the profile instead.
        if (user.distanceUnits != null && user.temperatureUnits != null) {
            // Our db knows about distanceUnits and temperatureUnits, lets update local preferences
            val localDistanceUnits = distanceUnits
            val localTemperatureUnits = temperatureUnits

            val localDistanceUnitsFromUser = DistanceUnits.from(localDistanceUnits.name)
            // Example: the profile says IMPERIAL, and from() of the preference name gives a
            // different value, so the preference is rewritten to UnitSystem.IMPERIAL. Any
            // non-IMPERIAL profile value writes METRIC.
            if (localDistanceUnitsFromUser != user.distanceUnits) {
                // Update local preference
                val newDistanceUnitsFromUser = if (user.distanceUnits == DistanceUnits.IMPERIAL) {
                    UnitSystem.IMPERIAL
                } else {
                    UnitSystem.METRIC
                }

                localPrefs.edit().putString(distanceUnitsKey, newDistanceUnitsFromUser.name).apply()
            }

            val localTemperatureUnitsFromUser = TemperatureUnits.from(localTemperatureUnits.name)
            // The same rule applies to temperature: FAHRENHEIT on the profile writes IMPERIAL, and
            // any other value writes METRIC.
            if (localTemperatureUnitsFromUser != user.temperatureUnits) {
                // Update local preference
                val newTemperatureUnitsFromUser =
                    if (user.temperatureUnits == TemperatureUnits.FAHRENHEIT) {
                        UnitSystem.IMPERIAL
                    } else {
                        UnitSystem.METRIC
                    }

                localPrefs.edit()
                    .putString(temperatureUnitsKey, newTemperatureUnitsFromUser.name).apply()
            }
        } else {
            // Quietly update the units *not on the backend* to the
            // local values.
            updateBlocking(
                item = user.newBuilder().apply {
                    // Both units are overwritten, even when only one was missing, and the change
                    // goes through updateBlocking, which stamps a new lastModifiedAt.
                    distanceUnits(DistanceUnits.from(distanceUnits.name))
                    temperatureUnits(TemperatureUnits.from(temperatureUnits.name))
                }.build()
            )
        }
    }

    /**
     * Logs and then throws, so callers get an exception rather than a failed request.
     */
    override fun deleteByIds(ids: Collection<String>): BaseRequest<List<String>> {
        syncLogger.e(
            TAG,
            "${type.identifier}: deleteByIds() is not available for this repository"
        )
        throw UnsupportedOperationException("deleteByIds() is not available for this repository")
    }

    override fun deleteByIdsBlocking(ids: Collection<String>): List<String> {
        syncLogger.e(TAG, "deleteByIds() is not available for this repository")
        throw UnsupportedOperationException("deleteByIds() is not available for this repository")
    }

    /**
     * Reads only the profile timestamp, not the profile itself, and reports exactly one id.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        val profileTimestampLoadResult = oa.communityX()
            .synchronization()
            .loadProfileTimestamp()
            .syncResult()

        return handleResult(
            this,
            "fetchAllIds",
            result = profileTimestampLoadResult.mapCatching { collection ->
                val backendId = collection.contents.firstOrNull()
                    ?: throw NoResultException("loadProfileTimestamp() returned empty list")

                val timestamp: String? = backendId.lastModifiedAt
                // A missing backend timestamp, or a forced sync, reports the current time instead
                // of the backend value.
                val fetchedTimestamp = if (timestamp == null || syncTrigger.isForcedSync()) {
                    TimestampUtils.iso8601Timestamp()
                } else {
                    timestamp
                }

                // Links the object seeded under the placeholder id to the real backend id before
                // that id is returned to the sync engine.
                syncEngine.updateSyncObjectId(USER_PROFILE_DEFAULT_ID, backendId.id)

                syncLogger.d(
                    TAG,
                    "${type.identifier}: fetchAllIds(): loaded user id and lastModifiedAt (id = ${backendId.id}, timestamp = $fetchedTimestamp)"
                )

                listOf(
                    ResultIdObject(
                        id = backendId.id,
                        fetchedTimestamp
                    )
                )
            }
        )
    }

    /**
     * The ids argument is ignored; the single profile that loadProfile returns is wrapped in a
     * one-element list.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        val loadResult = oa.communityX()
            .synchronization()
            .loadProfile()
            .syncResult()

        return handleFetchObjectsOoiListResult(
            this,
            loadResult.map {
                listOf(it)
            }
        )
    }

    override fun deleteObjectOnServer(
        id: String,
        json: ObjectNode?
    ): SyncData<DeleteResultObject> {
        // The profile cannot be deleted on the server, so this always reports not-allowed.
        return handleDeleteObjectNotAllowed(this, id)
    }

    // sync and unsync functions are unavailable for the user profile
    override fun createObjectOnServer(
        json: ObjectNode,
        timestamp: String,
    ): SyncData<ResultObject> {
        return handleCreateObjectNotAllowed(this, json)
    }

    /**
     * Queued objects are not processed, and returning null reports no error for the queue.
     */
    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>,
    ): SyncError? {
        // ignored
        return null
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String,
    ): SyncData<ResultObject> {
        // A profile that cannot be parsed or is not syncable is logged and skipped. It returns
        // ContinueWithObjectError(false) without calling the backend.
        val user = dbJson.fromJson(json, User::class.java)
        if (user == null || !SyncUtils.isSyncable(user)) {
            syncLogger.e(TAG, "${type.identifier}: updateObjectOnServer(id=$id): user is not valid: $json")

            return SyncData(null, ContinueWithObjectError(false))
        }

        // Images are uploaded blocking before the profile, so the upload payload can carry their
        // results. The same helper is handed to handleUpdateObjectResult.
        val uploadHelper = ImageUploadHelper.createBlocking(oa.context, user)

        // The upload copy drops the contact email and the local id, and the stored profile is left
        // unchanged.
        val adjustedUser = user.newBuilder()
            .contact(user.contact.safeBuilder().email(null).build())
            .images(uploadHelper.uploadImages)
            .clearLocalId()
            .apply {
                // A null or empty first or last name is sent as a single space.
                if (user.firstName.isNullOrEmpty()) {
                    firstName(" ")
                }

                if (user.lastName.isNullOrEmpty()) {
                    lastName(" ")
                }
            }
            .build()

        val response = oa.communityX()
            .synchronization()
            .updateProfile(
                SyncUtils.asUploadJson(adjustedUser)
            )
            .syncResult()

        return handleUpdateObjectResult(
            this,
            id,
            uploadHelper,
            response
        )
    }

    /**
     * Manual creation is rejected, because the only profile is the seeded default.
     */
    override fun create(item: User): BaseRequest<User> {
        syncLogger.e(TAG, "${type.identifier}: User profile cannot be created manually")
        throw UnsupportedOperationException("User profile cannot be created manually")
    }

    override fun createBlocking(item: User): User {
        syncLogger.e(TAG, "User profile cannot be created manually")
        throw UnsupportedOperationException("User profile cannot be created manually")
    }

    /**
     * Deletion throws for any argument, including null.
     */
    override fun delete(item: User?): BaseRequest<User> {
        syncLogger.e(TAG, "${type.identifier}: User profile cannot be deleted")
        throw UnsupportedOperationException("User profile cannot be deleted")
    }

    override fun deleteBlocking(item: User?): User {
        throw UnsupportedOperationException("User profile cannot be deleted")
    }

    override fun load(id: String?): BaseRequest<User> {
        // The base load runs chained after the canAutoLogin request, so every profile read,
        // including the one in syncDidFinish, goes through it.
        return oa.communityX().user().canAutoLogin().chain {
            super@UserProfileRepository.load(id)
        }
    }

    /**
     * Rejects any new item, whatever the bundle holds.
     */
    override fun newItem(args: Bundle?): User {
        syncLogger.e(TAG, "${type.identifier}: User profile cannot be created manually")
        throw UnsupportedOperationException("User profile cannot be created manually")
    }

    override fun updateBlocking(item: User): User? {
        val objectLocalId = item.getLocalId()
        // Without a local id the update cannot be matched to a stored object, so null is returned
        // and nothing is written.
        if (objectLocalId == null) {
            // error
            return null
        }

        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        // Sets meta.timestamp.lastModifiedAt to now, using safeBuilder so a null meta or timestamp
        // still gets built. The cast back to User.Builder is needed because meta() returns a more
        // general builder type.
        val newItem = (item.newBuilder()
            .meta(
                item.meta.safeBuilder()
                    .timestamp(
                        item.meta?.timestamp.safeBuilder()
                            .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                            .build()
                    )
                    .build()
            ) as User.Builder)
            .build()

        val snippetJson = dbJson.asSnippetJson(newItem)
        val response = syncEngine.update(
            localId = objectLocalId,
            dbJson.asJson(newItem),
            snippetJson = snippetJson
        )
        // A null engine response gives a null result, and then no broadcast is sent.
        val result = response?.let { dbJson.fromJson(it, User::class.java) }

        result?.also { sendUpdateBroadcast(it.getLocalId(), it.getBackendId()) }

        return result
    }

    /**
     * True only when meta, author and author id are all present and hasId accepts the id. Any null
     * along the way gives false.
     */
    fun isLocalUserObject(ooiDetailed: OoiDetailed?): Boolean {
        return ooiDetailed?.meta?.author?.id?.let { isLocalUser(it) } == true
    }

    fun isLocalUser(id: String?): Boolean {
        return hasId(id)
    }
}

private val TAG = UserProfileRepository::class.java.simpleName
