package com.zendelix.sdk.api

/**
 * This exception is thrown when the API indicates that the account is not (yet) activated.
 */
public class AccountNotActivatedException(code: String, message: String? = null) :
    AuthenticateApiException(code, message)
