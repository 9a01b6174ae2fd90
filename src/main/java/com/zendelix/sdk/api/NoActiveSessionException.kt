/*
 * A CommunityUserApiException whose no-argument form forwards a null detail message to its parent.
 */
package com.zendelix.sdk.api

public class NoActiveSessionException : CommunityUserApiException {

    public constructor() : this(null)

    public constructor(detailMessage: String?) : super(detailMessage)

}
