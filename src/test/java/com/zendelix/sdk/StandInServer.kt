package com.zendelix.sdk

import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.gozo.R
import stubs.server.ContentServer

/** Starts [server] and points the app at it through the developer server override in its settings. */
fun pointAtStandIn(context: Context, server: ContentServer) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean(context.getString(R.string.serverOverrideEnabledKey), true)
        .putString(context.getString(R.string.serverOverrideKey), context.getString(R.string.otherValue))
        .putString(context.getString(R.string.customServerUrlKey), "127.0.0.1:${server.start()}")
        .commit()
}
