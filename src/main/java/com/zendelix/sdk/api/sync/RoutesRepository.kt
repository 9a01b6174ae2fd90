/*
 * Manages route items on top of the tour repository, loads route IDs for sync from the community
 * synchronization service, and can export a route as a GPX file or copy a plan into a new tour.
 * The GPX export first turns a local ID into a backend ID, then requests the track from the
 * community GPX service, decodes its Base64 payload and writes it to the destination file. Each
 * export outcome is reported as a GPXExport holding either the written file or an error code.
 * createBlocking and updateBlocking add the PLAN label to the item before handing it to the parent
 * class.
 */
package com.zendelix.sdk.api.sync

import android.util.Base64
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.CommunityUserApiException
import com.zendelix.sdk.api.RequestFactory.createResultRequest
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.chainResult
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.community.gpx.GPXData
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.ConnectivityHelper
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Repository for routes.
 * Items created or updated through it are labeled with [Label.PLAN].
 */
class RoutesRepository(oa: OAX, syncLogger: Logger) :
    ToursRepository(oa, Repository.Type.ROUTES, syncLogger) {

    /**
     * Errors are not thrown here: every failure path returns a completed request whose GPXExport
     * has a null file and an Error value, so callers inspect the error field.
     */
    fun exportGPXTrack(
        id: String,
        shareToken: String?,
        destinationFile: File?,
        type: OoiType,
    ): BaseRequest<GPXExport> {

        if (destinationFile == null) {
            return createResultRequest(GPXExport(null, GPXExport.Error.INVALID_FILE))
        }

        // Only the missing parent directories are created; the file itself is created later by
        // FileOutputStream when the data is written.
        if (!destinationFile.exists()) {
            destinationFile.parentFile?.mkdirs()
        }

        // A path that already names a directory cannot be opened for writing, so it is reported as
        // INVALID_FILE.
        if (destinationFile.isDirectory) {
            return createResultRequest(GPXExport(null, GPXExport.Error.INVALID_FILE))
        }

        // A local ID has no server counterpart until it has been synced, so it is mapped to a
        // backend ID in a blocking call; a null mapping result becomes UNSYNCED_CONTENT below.
        val idRequest: BaseRequest<String?> = if (SyncUtils.isLocalId(id)) {
            oa.util().block {
                RepositoryManager.instance(oa.context).mapLocalIdsToBackendIdsOrFail(listOf(id))?.firstOrNull()
            }
        } else {
            createResultRequest(id)
        }

        return idRequest.chainOptional { backendId ->
            if (backendId == null) {
                return@chainOptional createResultRequest(GPXExport(null, GPXExport.Error.UNSYNCED_CONTENT))
            }

            oa.communityX().gpx().exportTrack(backendId, type, shareToken)
                .chainResult { result ->
                    if (result.isSuccess && result.getOrNull() != null) {
                        val gpxData: GPXData? = result.getOrNull()
                        // A successful answer without a data field still counts as a failure and
                        // is reported as UNKNOWN.
                        val data = gpxData?.data
                            ?: return@chainResult createResultRequest(GPXExport(null, GPXExport.Error.UNKNOWN))

                        return@chainResult oa.util().block {
                            // Flag 0 is Base64.DEFAULT, so the standard alphabet is used and line
                            // breaks in the payload are accepted.
                            val byteArray = Base64.decode(data, 0)

                            // An IOException while writing is turned into UNKNOWN. The destination
                            // path is not returned in that case, even if part of the data was
                            // already written.
                            try {
                                FileOutputStream(destinationFile).use { os ->
                                    val inputStream: InputStream = ByteArrayInputStream(byteArray)
                                    StreamUtils.copyStream(inputStream, os)
                                    os.flush()
                                    inputStream.close()
                                }

                                GPXExport(destinationFile, null)
                            } catch (e: IOException) {
                                e.printStackTrace()
                                GPXExport(null, GPXExport.Error.UNKNOWN)
                            }
                        }
                    }

                    // This point is reached when the call failed or returned a null value. The
                    // first matching branch wins, so a CommunityUserApiException maps to
                    // NOT_LOGGED_IN before the ApiException check is applied.
                    when (result.exceptionOrNull()) {
                        is CommunityUserApiException -> {
                            return@chainResult createResultRequest(GPXExport(null, GPXExport.Error.NOT_LOGGED_IN))
                        }
                        is ApiException -> {
                            return@chainResult createResultRequest(GPXExport(null, GPXExport.Error.UNKNOWN))
                        }
                    }

                    // All other outcomes, including a success with a null value, are sorted by
                    // connectivity at the moment of failure: no network gives NETWORK_ERROR,
                    // otherwise the result is UNKNOWN.
                    if (!ConnectivityHelper.isNetworkAvailable(oa.context)) {
                        createResultRequest(GPXExport(null, GPXExport.Error.NETWORK_ERROR))
                    } else {
                        createResultRequest(GPXExport(null, GPXExport.Error.UNKNOWN))
                    }
                }
        }
    }

    /**
     * The route ID list answer is passed to the shared helper, which turns it into sync data for
     * this repository.
     */
    internal override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(
            this,
            oa.communityX().synchronization().loadRouteIds().syncResult()
        )
    }

    /**
     * Copies a plan to a [Tour] object. Does nothing if the original [plan] is not a plan.
     *
     * @param deletePlanOnSuccess The plan is deleted after the copy has been created
     * @return A [Tour] element or null if the [plan] is no actual plan
     */
    fun importPlan(plan: Tour, deletePlanOnSuccess: Boolean = true): BaseRequest<Tour>? {
        // The check goes through the non-null-safe access on labels, while the builder code below
        // treats labels as nullable.
        if (!plan.labels.contains(Label.PLAN)) {
            return null
        }

        // One freshly generated ID is used as both id and localId, so the copy is a separate local
        // item that has not been synced yet.
        val newTourLocalId = SyncEngine.generateId(type)

        // The copy keeps the plan's labels plus PLAN, and its properties are regenerated from the
        // plan with Utils.generateTagsFor.
        val newTourFromPlan = plan.newBuilder()
            .id(newTourLocalId)
            .localId(newTourLocalId)
            .labels(
                (plan.labels?.toMutableSet() ?: mutableSetOf())
                    .plus(Label.PLAN)
            )
            .properties(Utils.generateTagsFor(oa.context, plan))
            .build()

        // The delete runs only after the create request succeeds, and its result is mapped back to
        // the new tour. If delete returns no request, the new tour is returned directly. If create
        // returns null, the whole result is null.
        return if (deletePlanOnSuccess) {
            create(newTourFromPlan)?.chain { tour ->
                RepositoryManager.instance(oa.context).plans.delete(plan)
                    ?.transform { tour }
                    ?: createResultRequest(tour) // Falling back to the new tour
            }
        } else {
            create(newTourFromPlan)
        }
    }

    /**
     * The labels are copied into a set, so PLAN is never duplicated. For example, null gives
     * {PLAN}, and {PLAN, X} stays {PLAN, X}.
     */
    override fun createBlocking(item: Tour): Tour? {
        val modifiedItem = item.newBuilder()
            .labels(
                (item.labels?.toMutableSet() ?: mutableSetOf())
                    .plus(Label.PLAN)
            )
            .build()

        return super.createBlocking(modifiedItem)
    }

    override fun updateBlocking(item: Tour): Tour? {
        val modifiedItem = item.newBuilder()
            .labels(
                (item.labels?.toMutableSet() ?: mutableSetOf())
                    .plus(Label.PLAN)
            )
            .build()

        return super.updateBlocking(modifiedItem)
    }

    /**
     * In every instance built in this file, exactly one of file and error is non-null.
     */
    class GPXExport(
        val file: File?,
        val error: Error?
    ) {
        enum class Error {
            /**
             * User is not logged in
             */
            NOT_LOGGED_IN,

            /**
             * The provided destination file is not valid (missing or a directory)
             */
            INVALID_FILE,

            /**
             * Network error
             */
            NETWORK_ERROR,

            /**
             * Content has not been synced yet
             */
            UNSYNCED_CONTENT,

            /**
             * Unknown error
             */
            UNKNOWN;
        }
    }
}
