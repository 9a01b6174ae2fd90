/*
 * An ApiException; the no-argument constructor delegates with a null detail message.
 */
package com.zendelix.sdk.api

public class NullRequestException : ApiException {

    public constructor() : this(null)

    public constructor(detailMessage: String?) : super(detailMessage)

}
