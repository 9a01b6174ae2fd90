package com.zendelix.sdk.api

/**
 * API exception for community user tasks.
 */
public open class CommunityUserApiException(message: String? = null) : ApiException(message)
