package app.ui.fragments

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import kotlin.jvm.JvmStatic

/**
 * Vendor-specific intents for opening app management pages.
 */
object AppLaunchIntents {

    /**
     * Create an intent for opening Huawei startup management.
     * Returns the intent if it can be resolved, null otherwise.
     */
    @JvmStatic
    fun getHuaweiStartupIntent(context: Context): Intent? {
        val intent = createHuaweiStartupIntent()
        // Returns null rather than an intent that would fail with ActivityNotFoundException.
        return if (canResolveIntent(context, intent)) {
            intent
        } else {
            null
        }
    }

    /**
     * Create an intent for opening Samsung battery settings.
     * Returns the intent if it can be resolved, null otherwise.
     */
    @JvmStatic
    fun getSamsungBatteryIntent(context: Context): Intent? {
        // Checked first so the component is only looked up on Samsung devices.
        if (!isSamsungDevice()) {
            return null
        }

        val intent = Intent().apply {
            component = ComponentName(
                "com.samsung.android.lool",
                "com.samsung.android.sm.ui.battery.BatteryActivity"
            )
        }

        return if (canResolveIntent(context, intent)) {
            intent
        } else {
            null
        }
    }

    /**
     * Checks whether the Huawei startup management page can be opened.
     */
    @JvmStatic
    fun canOpenHuaweiStartup(context: Context): Boolean {
        return canResolveIntent(context, createHuaweiStartupIntent())
    }

    @JvmStatic
    fun canResolveIntent(context: Context, intent: Intent?): Boolean {
        // MATCH_DEFAULT_ONLY limits the check to activities that can be started by this kind of
        // intent.
        return intent != null && context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
    }

    @JvmStatic
    fun isSamsungDevice(): Boolean {
        // Exact, case-sensitive comparison with the manufacturer string.
        return Build.MANUFACTURER == "samsung"
    }

    fun createHuaweiStartupIntent(): Intent {
        return Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            // The startup manager activity has a different class name from Android P onward, so
            // the name is chosen by SDK level.
            component = ComponentName(
                "com.huawei.systemmanager",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                } else {
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
                }
            )
        }
    }
}
