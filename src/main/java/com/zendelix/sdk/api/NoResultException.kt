/*
 * An ApiException whose empty constructor forwards a null detail message to its parent.
 */
package com.zendelix.sdk.api

public class NoResultException : ApiException {

    public constructor() : this(null)

    public constructor(detailMessage: String?) : super(detailMessage)

}
