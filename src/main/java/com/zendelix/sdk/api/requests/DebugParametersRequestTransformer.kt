/*
 * Adds query parameters from the default shared preferences to requests that the matcher accepts.
 * The preferences are read and parsed once, when the object is built. Changes made later are not
 * seen by this instance. transform sends only matching requests to attachDebugParameters, which
 * adds each parsed pair and leaves the request as it is when there are none.
 */
package com.zendelix.sdk.api.requests

import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.requests.WrapAndTransformRequestDelegate.RequestTransformer
import okhttp3.Request
import app.resids.StringResources

class DebugParametersRequestTransformer(context: Context, private val requestMatcher: RequestMatcher) :
    RequestTransformer {

    /**
     * This is null when the debug switch is off. It is an empty map when the switch is on but no
     * string is stored.
     */
    private val debugParameters = lookupDebugParameters(context)

    private fun attachDebugParameters(request: Request): Request {
        // Append any key/value pairs that may be given to the query string
        return debugParameters.takeUnless { it.isNullOrEmpty() }?.let { parameters ->
            request.url.newBuilder().let {
                // addQueryParameter appends, so a key already in the URL ends up with two values.
                for ((key, value) in parameters) {
                    it.addQueryParameter(key, value)
                }
                request.newBuilder()
                    .url(it.build())
                    .build()
            }
        } ?: request
    }

    /**
     * For example, "a=1, b = 2,c,=x,d=e=f" parses to a=1 and b=2. The entry c has no '=', =x has
     * an empty key, and d=e=f splits into three parts, so all three are dropped. If a key repeats,
     * toMap keeps the last value.
     */
    private fun lookupDebugParameters(context: Context): Map<String, String>? {
        var parameters: Map<String, String>? = null

        // Look for debug parameters to append to requests if the debug switch is on
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (preferences.getBoolean(context.getString(StringResources.debugParametersEnabledKey), false)) {
            parameters = preferences.getString(context.getString(StringResources.debugParametersKey), null)
                ?.trim()
                ?.let { it.split(",") }
                .orEmpty()
                .mapNotNull {
                    val keyValuePair = it.trim().split("=")
                    if (keyValuePair.size == 2) {
                        val key = keyValuePair[0].trim()
                        val value = keyValuePair[1].trim()

                        if (key.isNotEmpty() && value.isNotEmpty()) {
                            return@mapNotNull key to value
                        }
                    }
                    return@mapNotNull null
                }
                .toMap()
        }

        return parameters
    }

    override fun transform(oa: OAX, request: Request): Request =
        if (requestMatcher.match(request)) attachDebugParameters(request) else request
}
