/*
 * An ApiException that only takes a message and has no empty constructor.
 */
package com.zendelix.sdk.api

public class InvalidParameterException : ApiException {

    public constructor(message: String?) : super(message)

}
