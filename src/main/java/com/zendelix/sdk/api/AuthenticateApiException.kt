package com.zendelix.sdk.api

/**
 * Api exception indicating that an account related error occurs during authentication related API
 * calls.
 */
public open class AuthenticateApiException(
    public val code: String?,
    message: String? = null
) : CommunityUserApiException("$message, ($code)")
