/*
 * A CommunityUserApiException; the empty constructor delegates with a null detail message.
 */
package com.zendelix.sdk.api

public class MissingCredentialsException : CommunityUserApiException {

    public constructor() : this(null)

    public constructor(detailMessage: String?) : super(detailMessage)

}
