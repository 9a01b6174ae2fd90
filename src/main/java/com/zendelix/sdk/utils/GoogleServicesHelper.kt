/*
 * Picks one of the Google OAuth web client ID constants according to which kind of API server the
 * SDK configuration points at. A new OAX is built from the context on every call just to read that
 * configuration.
 */
package com.zendelix.sdk.utils

import android.content.Context
import com.zendelix.sdk.OAX

public object GoogleServicesHelper {

    private const val WEB_CLIENT_ID_TESTING: String =
        "YOUR_TESTING_WEB_CLIENT_ID.apps.googleusercontent.com"
    private const val WEB_CLIENT_ID_APPROVAL: String =
        "YOUR_APPROVAL_WEB_CLIENT_ID.apps.googleusercontent.com"
    private const val WEB_CLIENT_ID_PRODUCTION: String =
        "YOUR_PRODUCTION_WEB_CLIENT_ID.apps.googleusercontent.com"

    /**
     * Returns the Google OAuth 2.0 web client ID.
     */
    public fun webClientId(context: Context): String {
        val configuration = OAX(context).configuration

        // The checks run top to bottom, so a server flagged as both production and approval gets
        // the production ID; development, other and any unmatched server all get the testing ID.
        return when {
            configuration.apiServer.isProduction -> WEB_CLIENT_ID_PRODUCTION
            configuration.apiServer.isApproval -> WEB_CLIENT_ID_APPROVAL
            configuration.apiServer.isDevelopment -> WEB_CLIENT_ID_TESTING
            configuration.apiServer.isOther -> WEB_CLIENT_ID_TESTING
            else -> WEB_CLIENT_ID_TESTING // This should never happen
        }
    }
}
