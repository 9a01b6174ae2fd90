/*
 * Gives heuristic device checks: isRooted looks for root markers in the build tags and on the file
 * system, and uses isEmulator to skip the build-tag and su checks on emulators.
 */
package com.zendelix.sdk.api.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File

/**
 * Device-related utils.
 *
 */
public object DeviceUtils {

    @JvmStatic
    fun isRooted(context: Context): Boolean {
        val isEmulator = isEmulator(context)
        val buildTags = Build.TAGS

        if (!isEmulator && buildTags != null && buildTags.contains("test-keys")) {
            return true
        }
        // Unlike the other two checks, this one also applies on emulators.
        if (File("/system/app/Superuser.apk").exists()) {
            return true
        }
        val file = File("/system/xbin/su")
        if (!isEmulator && file.exists()) {
            return true
        }
        return false
    }

    @SuppressLint("HardwareIds")
    fun isEmulator(context: Context): Boolean {
        val androidId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val product = Build.PRODUCT

        var isEmulator = false
        // Either a stock SDK product name or a missing ANDROID_ID marks an emulator; both are
        // checked, but either one is enough.
        if (product == "sdk" || product == "google_sdk") {
            isEmulator = true
        }
        if (androidId == null) {
            isEmulator = true
        }

        return isEmulator
    }

}
