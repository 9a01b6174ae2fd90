/*
 * An AuthenticateApiException built from a code; leaving out the detail message passes null.
 */
package com.zendelix.sdk.api

public class InvalidTokenException : AuthenticateApiException {

    public constructor(code: String?) : this(code, null)

    public constructor(code: String?, detailMessage: String?) : super(code, detailMessage)

}
