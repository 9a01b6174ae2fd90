/*
 * Authentication API error for a wrong password, with an optional code and message.
 */
package com.zendelix.sdk.api

public class WrongPasswordException(code: String?, message: String? = null) :
    AuthenticateApiException(code, message)
