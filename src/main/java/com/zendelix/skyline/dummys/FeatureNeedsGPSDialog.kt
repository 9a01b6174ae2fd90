/*
 * Runs the given action at once when the GPS provider is on. Otherwise it shows a dialog whose OK
 * opens the location settings and whose cancel finishes the activity; the action never runs from
 * the dialog.
 */
package com.zendelix.skyline.dummys

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings

/** Runs an action when GPS is switched on; otherwise offers to open the location settings. */
object FeatureNeedsGPSDialog {
    @JvmStatic
    fun showDialogForGPSForeground(activity: Activity, onEnabled: Runnable) {
        // A missing location manager counts as GPS off and leads to the dialog.
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (manager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
            onEnabled.run()
            return
        }
        AlertDialog.Builder(activity)
            .setMessage(com.zendelix.gozo.R.string.no_build_in_GPS)
            .setPositiveButton(android.R.string.ok) { _, _ -> activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> activity.finish() }
            .show()
    }
}
