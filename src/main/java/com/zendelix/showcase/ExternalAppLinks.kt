package com.zendelix.showcase

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/** Hands web links to other installed apps that can open them (e.g. a partner's app). */
object ExternalAppLinks {
    /** A view intent for [uri] limited to installed apps other than this one and browsers, or null. */
    @JvmStatic
    fun createIfResolvable(context: Context, uri: Uri?): Intent? {
        uri ?: return null
        val pm = context.packageManager
        val browsers = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo.packageName }.toSet()
        val target = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, uri), 0)
            .map { it.activityInfo.packageName }
            .firstOrNull { it != context.packageName && it !in browsers } ?: return null
        return Intent(Intent.ACTION_VIEW, uri).setPackage(target)
    }
}
