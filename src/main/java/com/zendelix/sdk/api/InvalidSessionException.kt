/*
 * A CommunityUserApiException whose no-argument constructor passes a null detail message upward.
 */
package com.zendelix.sdk.api

public class InvalidSessionException : CommunityUserApiException {

    public constructor() : this(null)

    public constructor(detailMessage: String?) : super(detailMessage)

}
