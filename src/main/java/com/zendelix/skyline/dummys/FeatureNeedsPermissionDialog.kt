/*
 * Checks the permissions and runs onGranted when none are missing. Otherwise it requests only the
 * missing ones through a one-off result launcher and runs onGranted if all are granted, else
 * onDenied.
 */
package com.zendelix.skyline.dummys

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/** Runs an action once the given runtime permissions are granted, asking for them if needed. */
object FeatureNeedsPermissionDialog {
    @JvmStatic
    fun showOrRun(activity: Activity, permissions: Array<String>, onGranted: Runnable, onDenied: Runnable?, requestCode: Int, showRationale: Boolean) {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            onGranted.run()
            return
        }
        // Only a ComponentActivity offers the result registry, so any other activity is treated as
        // denied.
        val component = activity as? ComponentActivity
        if (component == null) {
            onDenied?.run()
            return
        }
        var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
        // The key includes requestCode. The launcher unregisters itself on its result, and a
        // single refusal leads to onDenied.
        launcher = component.activityResultRegistry.register("skyline_permissions_$requestCode", ActivityResultContracts.RequestMultiplePermissions()) { result ->
            launcher?.unregister()
            if (result.values.all { it }) onGranted.run() else onDenied?.run()
        }
        launcher.launch(missing.toTypedArray())
    }
}
