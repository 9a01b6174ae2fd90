/*
 * Turns the raw Result of a server call into the SyncData or SyncError values the sync engine
 * uses, and logs each outcome through the repository's syncLogger. Each per-operation handler
 * first reshapes a successful payload into ResultObject, DeleteResultObject or ResultIdObject
 * values and passes failures through unchanged. It then hands the Result to handleResult, which
 * classifies failures in a fixed order: a CommunityUserApiException is converted with asSyncError,
 * otherwise the result is a NetworkError when connectivity is down, otherwise an UnknownSyncError.
 * The NotAllowed handlers give a ContinueWithObjectError that keeps the object, for repositories
 * that do not support an operation. mapQueueResultToSyncError applies a similar classification to
 * queue items; no state is kept between calls.
 */
package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.CommunityUserApiException
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.NetworkError
import com.zendelix.sdk.api.sync.engine.QueueFailedContinueSyncError
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.engine.UnknownSyncError
import com.zendelix.sdk.api.sync.engine.asSyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.sdk.utils.TimestampUtils

// Helper functions used by the repository implementations
internal object RepositoryHelper {

    /**
     * Builds a bracketed id list for debug logs using joinToString's default ", " separator, so
     * ids "a" and "b" give "[a, b]".
     */
    private fun asString(resultObjects: List<ResultIdObject>) =
        "[" + resultObjects.joinToString { idObject -> idObject.id } + "]"

    /**
     * Return a non-null [SyncData] instance if [ooi] is not owned by the
     * local user and has an author set.
     */
    internal fun checkObjectBelongsToUser(repository: Repository<*>, ooi: OoiDetailed): SyncData<ResultObject>? {
        // The manager is looked up from the repository's context so that ownership is judged
        // against the current user profile.
        val repositoryManager = RepositoryManager.instance(repository.oa.context)
        // Both tests must hold: an object that has no author is not rejected, even when it is not
        // the local user's, because it is still treated as creatable.
        if (!repositoryManager.userProfile.isLocalUserObject(ooi) &&
            !repositoryManager.utils().hasEmptyAuthor(ooi)
        ) {
            // Something else owns this object
            repository.syncLogger.e(
                RepositoryHelper::class.java.simpleName,
                "${repository.type.identifier}: createObjectOnServer(id=${ooi.getLocalId()}): " +
                        "removing object because it has an invalid author set: ${repository.dbJson.asJson(ooi.meta?.author)}"
            )
            // The positional true is the removeObject flag, so the engine drops the object; the
            // NotAllowed handlers pass false and keep it.
            return SyncData(errorCode = ContinueWithObjectError(true))
        }

        // Null tells the caller that the ownership check passed and the create call may go ahead.
        return null
    }

    /**
     * Return a default error for [Repository.createObjectOnServer].
     */
    internal fun handleCreateObjectNotAllowed(repository: Repository<*>, json: ObjectNode): SyncData<ResultObject> {
        // The same message goes into both the log and the error, while the JSON body is written
        // only to the log.
        val errorMessage = "${repository.type.identifier}: createObjectOnServer() must not be called"
        repository.syncLogger.e(
            RepositoryHelper::class.java.simpleName,
            "$errorMessage. Json: $json"
        )

        // removeObject is false, so the local object is kept while the engine continues with other
        // objects.
        return SyncData(errorCode = ContinueWithObjectError(removeObject = false, message = errorMessage))
    }

    /**
     * Return a successful or errored [SyncData]
     */
    internal fun handleCreateObjectResult(
        repository: Repository<*>,
        imageUploadHelper: Repository.ImageUploadHelper?,
        result: Result<Any?>,
    ): SyncData<ResultObject> {
        // A successful payload must be an OoiDetailed; the cast is not guarded, so any other
        // payload type fails here instead of becoming an error SyncData.
        val handledResult = if (result.isSuccess) {
            val ooi = result.getOrNull() as OoiDetailed
            // The helper's image values replace the server's only when a helper is given and it
            // returns non-null; otherwise the images returned by the server are kept.
            val resultOoi = ooi.newBuilder()
                .images(imageUploadHelper?.createResultImages(ooi) ?: ooi.images)
                .primaryImage(imageUploadHelper?.createResultPrimaryImage(ooi) ?: ooi.primaryImage)
                .build()
            // The fourth positional argument is the server's lastModifiedAt, which is null when
            // the returned object has no meta or timestamp.
            Result.success(
                ResultObject(
                    id = resultOoi.id,
                    json = repository.dbJson.asJson(resultOoi),
                    snippetJson = repository.dbJson.asSnippetJson(resultOoi),
                    resultOoi.meta?.timestamp?.lastModifiedAt
                )
            )
        } else {
            // A failed Result passes through unchanged so that handleResult can classify its
            // exception.
            result
        }

        // The new id is logged only on success, because data is null in every error SyncData built
        // by handleResult.
        return handleResult<ResultObject>(
            repository,
            logFunctionName = "createObjectOnServer",
            result = handledResult
        ).also { syncData ->
            syncData.data?.let { resultObject ->
                repository.syncLogger.d(
                    RepositoryHelper::class.java.simpleName,
                    "${repository.type.identifier}: createObjectOnServer(): new object has id ${resultObject.id}"
                )
            }
        }
    }

    /**
     * Return a default error for [Repository.deleteObjectOnServer].
     */
    internal fun handleDeleteObjectNotAllowed(repository: Repository<*>, id: String): SyncData<DeleteResultObject> {
        val errorMessage = "${repository.type.identifier}: deleteObjectOnServer(id=$id) must not be called"
        repository.syncLogger.e(
            RepositoryHelper::class.java.simpleName,
            errorMessage
        )

        return SyncData(errorCode = ContinueWithObjectError(removeObject = false, message = errorMessage))
    }

    /**
     * Return a successful or errored [SyncData]
     */
    internal fun handleDeleteObjectResult(
        repository: Repository<*>,
        id: String,
        result: Result<Any?>,
    ): SyncData<DeleteResultObject> {
        // The server payload is ignored on success. Because DeleteResultObject is never null, a
        // success with a null body still counts as a successful delete in handleResult.
        val handledResult = if (result.isSuccess) {
            Result.success(DeleteResultObject(id = id))
        } else {
            result
        }

        // The id appears in the log as "id=value", taken from Map.Entry's string form.
        return handleResult(
            repository,
            logFunctionName = "deleteObjectOnServer",
            logParameters = mapOf("id" to id),
            result = handledResult
        )
    }

    /**
     * Return a successful or errored [SyncData]
     */
    internal fun handleFetchAllIdsIdListAnswerResult(
        repository: Repository<*>,
        result: Result<Any?>,
        forceUpdateIds: Set<String> = emptySet(),
    ): SyncData<List<ResultIdObject>> {
        // Only the contents list is kept, and it must hold IdObject items because
        // handleFetchAllIdsResult casts it to List<IdObject>.
        val handledResult = if (result.isSuccess) {
            val idListAnswer = result.getOrNull() as IdListAnswer
            Result.success(idListAnswer.contents)
        } else {
            result
        }

        // Delegating here means the forced-id marking and the id logging are done in one place.
        return handleFetchAllIdsResult(
            repository,
            result = handledResult,
            forceUpdateIds = forceUpdateIds,
        )
    }

    /**
     * Return a successful or errored [SyncData]
     */
    internal fun handleFetchAllIdsResult(
        repository: Repository<*>,
        result: Result<Any?>,
        forceUpdateIds: Set<String> = emptySet(),
    ): SyncData<List<ResultIdObject>> {
        val handledResult = if (result.isSuccess) {
            Result.success(
                (result.getOrNull() as List<IdObject>).map {
                    // A missing timestamp becomes the literal "missing_timestamp", so every
                    // ResultIdObject has a non-null value. With ids a and b and forceUpdateIds
                    // {b}, a gets forceUpdate=false and b gets true.
                    ResultIdObject(id = it.id, it.lastModifiedAt ?: "missing_timestamp", forceUpdate = forceUpdateIds.contains(it.id))
                }
            )
        } else {
            result
        }

        // Every loaded id is written into the debug line, so the log grows with the size of the
        // list.
        return handleResult<List<ResultIdObject>>(
            repository,
            logFunctionName = "fetchAllIds",
            result = handledResult
        ).also { syncData ->
            syncData.data?.let { resultObjects ->
                repository.syncLogger.d(
                    RepositoryHelper::class.java.simpleName,
                    "${repository.type.identifier}: fetchAllIds(): loaded ${resultObjects.size} ids (ids = ${asString(resultObjects)})"
                )
            }
        }
    }

    /**
     * Return a successful or errored [SyncData]
     */
    internal fun handleFetchObjectsIdListResult(repository: Repository<*>, result: Result<Any?>): SyncData<List<ResultObject>> {
        // The payload here is a list of bare id strings, each wrapped in a minimal IdObject before
        // it is serialised.
        val handledResult = if (result.isSuccess) {
            Result.success(
                (result.getOrNull() as List<String>).map { id ->
                    val idObjectOoi = IdObject.builder().id(id).build() as IdObject
                    // Both json and snippetJson are the full JSON of the bare IdObject. The
                    // timestamp is the current time from TimestampUtils, not a value from the
                    // server.
                    ResultObject(
                        id = idObjectOoi.id,
                        json = repository.dbJson.asJson(idObjectOoi),
                        snippetJson = repository.dbJson.asJson(idObjectOoi),
                        TimestampUtils.iso8601Timestamp()
                    )
                }
            )
        } else {
            result
        }

        // Unlike the other handlers, this log line has no repository type prefix.
        return handleResult<List<ResultObject>>(
            repository,
            logFunctionName = "fetchObjectsFromServer",
            result = handledResult
        ).also { syncData ->
            syncData.data?.let { resultObjects ->
                repository.syncLogger.d(
                    RepositoryHelper::class.java.simpleName,
                    "fetchObjectsFromServer(): loaded ${resultObjects.size} ids"
                )
            }
        }
    }

    /**
     * Return a default error for [Repository.fetchObjectsFromServer].
     */
    internal fun handleFetchObjectsNotAllowed(repository: Repository<*>, ids: List<String>): SyncData<List<ResultObject>> {
        // All requested ids are joined with ", " into the message.
        val errorMessage = "${repository.type.identifier}: fetchObjectsFromServer(id=${ids.joinToString()}) must not be called"
        repository.syncLogger.e(
            RepositoryHelper::class.java.simpleName,
            errorMessage
        )

        // removeObject is false, as in the other NotAllowed handlers, so nothing is deleted
        // locally.
        return SyncData(errorCode = ContinueWithObjectError(removeObject = false, message = errorMessage))
    }

    /**
     * Return a successful or errored [SyncData]
     */
    internal fun handleFetchObjectsOoiListResult(repository: Repository<*>, result: Result<Any?>): SyncData<List<ResultObject>> {
        // Each OoiDetailed is stored with its full JSON and its snippet JSON; its timestamp can be
        // null when meta is missing.
        val handledResult = if (result.isSuccess) {
            Result.success(
                (result.getOrNull() as List<OoiDetailed>).map { ooi ->
                    ResultObject(
                        id = ooi.id,
                        json = repository.dbJson.asJson(ooi),
                        snippetJson = repository.dbJson.asSnippetJson(ooi),
                        ooi.meta?.timestamp?.lastModifiedAt
                    )
                }
            )
        } else {
            result
        }

        return handleResult<List<ResultObject>>(
            repository,
            logFunctionName = "fetchObjectsFromServer",
            result = handledResult
        ).also { syncData ->
            syncData.data?.let { resultObjects ->
                repository.syncLogger.d(
                    RepositoryHelper::class.java.simpleName,
                    "fetchObjectsFromServer(): loaded ${resultObjects.size} ids"
                )
            }
        }
    }

    /**
     * Map a [Result] to a non-errored queue item (returns null in this case),
     * or to a [SyncError] otherwise.
     */
    internal fun mapQueueResultToSyncError(repository: Repository<*>, result: Result<Any?>): SyncError? {
        // Any success returns null, even when the payload is null. In this respect it differs from
        // handleResult, which treats a null success payload as an error.
        return if (result.isSuccess) {
            null
        } else {
            when {
                // CommunityUserApiException is tested before ApiException, so it wins when an
                // exception matches both.
                result.exceptionOrNull() is CommunityUserApiException -> (result.exceptionOrNull() as CommunityUserApiException).asSyncError()
                // For other API failures, connectivity decides the outcome: offline gives a
                // NetworkError, online gives QueueFailedContinueSyncError with true as its first
                // argument.
                result.exceptionOrNull() is ApiException ->
                    if (!ConnectivityHelper.isNetworkAvailable(repository.oa.context)) NetworkError(result.exceptionOrNull()?.message)
                    else QueueFailedContinueSyncError(true, result.exceptionOrNull()?.message)

                // Non-API exceptions are also reported as NetworkError when offline; only when
                // online do they become an UnknownSyncError.
                !ConnectivityHelper.isNetworkAvailable(repository.oa.context) -> NetworkError(result.exceptionOrNull()?.message)
                else -> UnknownSyncError(result.exceptionOrNull()?.message)
            }
        }
    }

    /**
     * Map a [Result] to a [SyncData] object.
     */
    internal fun <T> handleResult(
        repository: Repository<*>,
        logFunctionName: String,
        logParameters: Map<String, Any?> = emptyMap(),
        result: Result<Any?>
    ): SyncData<T> {
        // Data is null for any failure, and also for a success whose payload is null.
        val data = if (result.isFailure) null else result.getOrNull()

        // A success with null data falls into the error branch. Since exceptionOrNull is then
        // null, it becomes a NetworkError or an UnknownSyncError with a null message, depending on
        // connectivity.
        return if (result.isSuccess && data != null) {
            // Everything OK
            repository.syncLogger.d(
                RepositoryHelper::class.java.simpleName,
                "${repository.type.identifier}: $logFunctionName(${logParameters.entries.joinToString()}): success"
            )
            // The cast to T is unchecked because of type erasure, so a mismatch between payload
            // and T shows up only where the caller reads the data.
            SyncData(data = data as T)
        } else {
            // An exception from the community user API is mapped by its own asSyncError, and the
            // connectivity check is skipped for it.
            if (result.exceptionOrNull() is CommunityUserApiException) {
                // An API exception of some kind
                val error = (result.exceptionOrNull() as CommunityUserApiException).asSyncError()

                repository.syncLogger.e(
                    RepositoryHelper::class.java.simpleName,
                    "${repository.type.identifier}: $logFunctionName(${logParameters.entries.joinToString()}): error $error"
                )

                SyncData(errorCode = error)
            } else {
                // Network/other error?
                if (!ConnectivityHelper.isNetworkAvailable(repository.oa.context)) {
                    // Connectivity is sampled when the result is handled, not when the request
                    // failed, so a network that has since come back yields UnknownSyncError
                    // instead.
                    val error = NetworkError(result.exceptionOrNull()?.message)

                    repository.syncLogger.e(
                        RepositoryHelper::class.java.simpleName,
                        "${repository.type.identifier}: $logFunctionName(${logParameters.entries.joinToString()}): error $error"
                    )

                    SyncData(errorCode = error)
                } else {
                    // The exception message is the only detail kept; the exception type itself is
                    // not recorded in the SyncData.
                    val error = UnknownSyncError(result.exceptionOrNull()?.message)

                    repository.syncLogger.e(
                        RepositoryHelper::class.java.simpleName,
                        "${repository.type.identifier}: $logFunctionName(${logParameters.entries.joinToString()}): error $error"
                    )

                    SyncData(errorCode = error)
                }
            }
        }
    }

    /**
     * Return a default error for [Repository.updateObjectOnServer].
     */
    internal fun handleUpdateObjectNotAllowed(repository: Repository<*>, id: String, json: ObjectNode): SyncData<ResultObject> {
        // The id is used only in this message; no request data is inspected.
        val errorMessage = "${repository.type.identifier}: updateObjectOnServer(id=$id) must not be called."
        repository.syncLogger.e(
            RepositoryHelper::class.java.simpleName,
            "$errorMessage. Json: $json"
        )

        return SyncData(errorCode = ContinueWithObjectError(removeObject = false, message = errorMessage))
    }

    /**
     * Return a successful or errored [SyncData]
     */
    internal fun handleUpdateObjectResult(
        repository: Repository<*>,
        id: String,
        imageUploadHelper: Repository.ImageUploadHelper?,
        result: Result<Any?>,
    ): SyncData<ResultObject> {
        // Same reshaping as handleCreateObjectResult: the payload must be an OoiDetailed, and its
        // images may be replaced by the upload helper's results.
        val handledResult = if (result.isSuccess) {
            val ooi = result.getOrNull() as OoiDetailed
            val resultOoi = ooi.newBuilder()
                .images(imageUploadHelper?.createResultImages(ooi) ?: ooi.images)
                .primaryImage(imageUploadHelper?.createResultPrimaryImage(ooi) ?: ooi.primaryImage)
                .build()
            // The ResultObject id is taken from the server's object, not from the id parameter.
            Result.success(
                ResultObject(
                    id = resultOoi.id,
                    json = repository.dbJson.asJson(resultOoi),
                    snippetJson = repository.dbJson.asSnippetJson(resultOoi),
                    resultOoi.meta?.timestamp?.lastModifiedAt
                )
            )
        } else {
            result
        }

        // The id parameter appears only in the log entry; unlike create, no separate debug line
        // records the returned id.
        return handleResult(
            repository,
            logFunctionName = "updateObjectOnServer",
            logParameters = mapOf("id" to id),
            result = handledResult
        )
    }
}
