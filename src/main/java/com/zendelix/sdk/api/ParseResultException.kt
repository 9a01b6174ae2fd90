/*
 * An ApiException whose no-argument constructor passes a null detail message upward.
 */
package com.zendelix.sdk.api

public class ParseResultException : ApiException {

    public constructor() : this(null)

    public constructor(detailMessage: String?) : super(detailMessage)

}
