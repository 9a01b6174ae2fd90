package com.zendelix.skyline.dummys

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import app.access.UserAccessGate
import app.live.UserProfileLoader
import com.zendelix.gozo.R

/**
 * The skyline is a Pro feature: these checks let the screen run only for users with skyline
 * access and otherwise tell them that Pro is required.
 */
object FeatureNeedsSubscriptionDialog {
    /** Pro features whose access was confirmed for the current user. */
    private val unlocked = mutableSetOf<Int>()

    /** True when [feature] is known to be unlocked, so no premium lock needs to be shown. */
    @JvmStatic
    fun showPremiumIconBlocking(feature: Int, showIcon: Boolean): Boolean = feature in unlocked

    /**
     * Runs [onGranted] when the current user has access to [feature]; otherwise explains that Pro
     * is needed and runs [onCancelled] when the dialog is closed.
     */
    @JvmStatic
    fun showOrRun(activity: Activity, feature: Int, onGranted: Runnable, onCancelled: Runnable?, showTrial: Boolean, fromSettings: Boolean, extra: Any?) {
        val user = UserProfileLoader.getInstance(activity.application as Application).value
        if (UserAccessGate.hasSkylineAccess(user)) {
            unlocked.add(feature)
            onGranted.run()
            return
        }
        unlocked.remove(feature)
        AlertDialog.Builder(activity)
            .setMessage(R.string.teaser_pro_title)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onCancelled?.run() }
            .show()
    }
}
