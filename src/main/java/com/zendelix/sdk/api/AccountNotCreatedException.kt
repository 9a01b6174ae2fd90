package com.zendelix.sdk.api

/**
 * This exception is thrown when the API indicates that the account does not exist.
 */
public class AccountNotCreatedException(code: String, message: String? = null) :
    AuthenticateApiException(code, message)
