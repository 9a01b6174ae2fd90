/*
 * Defines the sealed hierarchy of sync errors, serialised by Jackson with a "type" property naming
 * the subtype, so an error can round-trip as a JSON string through asJsonString and
 * fromJsonString. userErrorMessage turns an error into text for the user, preferring an explicit
 * message over per-subtype string resources.
 */
package com.zendelix.sdk.api.sync.engine

import android.content.Context

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.utils.ConnectivityHelper

import app.resids.StringResources

import kotlin.jvm.JvmStatic

/**
 * Abstract Error class for syncs.
 *
 * @property message String error message.
 */
@JsonTypeInfo(property = "type", include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME)
@JsonSubTypes(
    JsonSubTypes.Type(StartAbortedError::class),
    JsonSubTypes.Type(ContinueWithObjectError::class),
    JsonSubTypes.Type(NeedsResyncError::class),
    JsonSubTypes.Type(FetchFromServerFailedError::class),
    JsonSubTypes.Type(CreateOnServerFailedError::class),
    JsonSubTypes.Type(UpdateOnServerFailedError::class),
    JsonSubTypes.Type(DeleteOnServerFailedError::class),
    JsonSubTypes.Type(QueueFailedContinueSyncError::class),
    JsonSubTypes.Type(NotLoggedInError::class),
    JsonSubTypes.Type(InvalidTokenError::class),
    JsonSubTypes.Type(NetworkError::class),
    JsonSubTypes.Type(SyncCancelledError::class),
    JsonSubTypes.Type(UnknownSyncError::class)
)
public sealed class SyncError(
    public val message: String? = null,
) {

    /**
     * Uses the shared validating mapper, so the output carries the type property that
     * fromJsonString needs to choose the subtype.
     */
    public fun asJsonString(): String =
        ObjectMappers.getSharedValidatingMapper().writeValueAsString(this)

    /**
     * Returns null for subtypes without a resource string, such as CreateOnServerFailedError, when
     * no message is set.
     */
    public fun userErrorMessage(context: Context): String? {
        return when {
            // An explicit message always wins, so a NetworkError with a message never checks
            // connectivity.
            message != null -> message
            this is NotLoggedInError -> context.getString(StringResources.loginRequired)
            this is InvalidTokenError -> context.getString(StringResources.loginRequired)
            this is NetworkError -> {
                // With connectivity available the failure reads as a network error, otherwise as
                // no network.
                if (ConnectivityHelper.isNetworkAvailable(context))
                    context.getString(StringResources.networkError)
                else
                    context.getString(StringResources.noNetwork)
            }
            this is SyncCancelledError -> context.getString(StringResources.syncCancelled)
            this is UnknownSyncError -> context.getString(StringResources.unknownError)
            else -> null
        }
    }

    public companion object {
        @JvmStatic
        public fun fromJsonString(json: String?): SyncError? {
            return try {
                // A null input returns null before the mapper is called, because the elvis return
                // exits the whole function.
                ObjectMappers.getSharedValidatingMapper().readValue(json ?: return null, SyncError::class.java)
            } catch (ex: Exception) {
                // Any exception during parsing yields null instead of propagating to the caller.
                null
            }
        }
    }

}
