/*
 * Maps community user API failures to sync errors, keeping the exception message:
 * InvalidTokenException becomes InvalidTokenError, and every other exception becomes
 * NotLoggedInError.
 */
@file:JvmName("SyncErrorKt")

package com.zendelix.sdk.api.sync.engine

import com.zendelix.sdk.api.CommunityUserApiException
import com.zendelix.sdk.api.InvalidTokenException

internal fun CommunityUserApiException.asSyncError(): SyncError =
    when (this) {
        is InvalidTokenException -> InvalidTokenError(message)
        else -> NotLoggedInError(message)
    }
