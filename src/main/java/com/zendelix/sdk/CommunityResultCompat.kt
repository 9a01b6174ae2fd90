/*
 * Converts a request's outcome into a Java-friendly holder of either data or an Error code.
 * fromRequestSync gets the Result through syncResult, fromResult classifies a Kotlin Result, and
 * the JavaResult overload unwraps and then delegates, so all three share the same mapping.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.CommunityUserApiException
import kotlin.jvm.JvmStatic

class CommunityResultCompat<T>(
    val data: T?,
    val error: Error?
) {
    companion object {
        @JvmStatic
        fun <T> fromRequestSync(request: BaseRequest<T?>): CommunityResultCompat<T?>? {
            val result = request.syncResult()

            return if (result.isSuccess && result.getOrNull() != null) {
                CommunityResultCompat(result.getOrNull(), null)
            } else if (result.exceptionOrNull() is CommunityUserApiException) {
                CommunityResultCompat(null, Error.NOT_LOGGED_IN)
            } else if (result.exceptionOrNull() is ApiException) {
                CommunityResultCompat(null, Error.API_ERROR)
            } else {
                null
            }
        }

        @JvmStatic
        @JvmName("fromResult")
        fun <T> fromResult(result: Result<T?>): CommunityResultCompat<T?>? {
            // A success carrying null matches no branch, because exceptionOrNull is then null, so
            // it yields null just like an unrecognised exception. CommunityUserApiException is
            // tested before ApiException, so a failure matching both reports NOT_LOGGED_IN.
            return if (result.isSuccess && result.getOrNull() != null) {
                CommunityResultCompat(result.getOrNull(), null)
            } else if (result.exceptionOrNull() is CommunityUserApiException) {
                CommunityResultCompat(null, Error.NOT_LOGGED_IN)
            } else if (result.exceptionOrNull() is ApiException) {
                CommunityResultCompat(null, Error.API_ERROR)
            } else {
                null
            }
        }

        @JvmStatic
        fun <T> fromResult(result: JavaResult<T?>): CommunityResultCompat<T?>? {
            return fromResult(result.unwrap())
        }
    }

    enum class Error {
        NOT_LOGGED_IN,
        API_ERROR
    }
}
