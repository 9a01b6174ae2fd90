/*
 * Carries the error code; its message reads "message, (code)", with null printed for absent
 * values.
 */
package com.zendelix.sdk.api

public class LogoutException(public val code: String?, message: String? = null) :
    CommunityUserApiException("$message, ($code)")
