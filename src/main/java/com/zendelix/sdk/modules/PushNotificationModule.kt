package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest

/**
 * Only sends the token. Call it again each time a new token arrives so notifications reach the
 * current one.
 */
public interface PushNotificationModule : BaseModule {

    /**
     * Sends a newly received Firebase token, so a notification message can be sent to this token.
     *
     * @param firebaseToken The Firebase messaging token
     */
    fun sendFirebaseToken(firebaseToken: String): BaseRequest<Unit>
}
