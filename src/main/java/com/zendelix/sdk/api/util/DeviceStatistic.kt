/*
 * Lists the device and app facts that can be reported as name–value pairs, each with a fixed label
 * and a way to read its current value. description gives the human label. getStatistic reads one
 * value on demand from Android build constants, system services, or the DeviceUtils, MemoryUtils,
 * ConnectivityHelper and RepositoryManager helpers. getAllStatistics collects every entry at once.
 * Nothing is cached, so each call reads live state through the supplied Context.
 */
package com.zendelix.sdk.api.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.zendelix.sdk.OA
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.utils.ConnectivityHelper

internal enum class DeviceStatistic {
    ANDROID_API_LEVEL,
    ANDROID_RELEASE_NAME,
    API_HOSTNAME,
    APP_BUILD_VERSION_CODE,
    APP_BUILD_VERSION_NAME,
    APP_PACKAGE_NAME,
    BATTERY_LEVEL,
    DEVICE,
    DEVICE_MANUFACTURER,
    DEVICE_MODEL,
    LOCALE,
    IMAGE_SYNC_OVER_MOBILE_NETWORK,
    IS_ROOTED,
    MEMORY_AVAILABLE,
    MEMORY_AVAILABLE_PERCENTAGE,
    MEMORY_TOTAL,
    NETWORK_AVAILABLE,
    NETWORK_IS_BAD,
    NETWORK_WIFI,
    POWER_SAVE_ACTIVE,
    RAM_AVAILABLE,
    RAM_THRESHOLD,
    RAM_IS_LOW,
    RAM_TOTAL,
    ROM_NAME;

    /**
     * JvmName pins the Java getter name so Java callers call getDescription(); the when is
     * exhaustive, so a new constant will not compile until it gets a label here and a value in
     * getStatistic.
     */
    @get:JvmName("getDescription")
    val description: String
        get() = when (this) {
            ANDROID_API_LEVEL -> "Android API-Level"
            ANDROID_RELEASE_NAME -> "Android API-Version-Number"
            API_HOSTNAME -> "API-Hostname"
            APP_BUILD_VERSION_CODE -> "App Version-Code"
            APP_BUILD_VERSION_NAME -> "App Version-Name"
            APP_PACKAGE_NAME -> "Package name"
            BATTERY_LEVEL -> "Battery level"
            DEVICE -> "Device"
            DEVICE_MANUFACTURER -> "Device manufacturer"
            DEVICE_MODEL -> "Device model"
            LOCALE -> "API locale"
            IMAGE_SYNC_OVER_MOBILE_NETWORK -> "Sync images with mobile data"
            IS_ROOTED -> "Is rooted device"
            MEMORY_AVAILABLE -> "Available memory size"
            MEMORY_AVAILABLE_PERCENTAGE -> "Available memory size in percent"
            MEMORY_TOTAL -> "Total memory size"
            NETWORK_AVAILABLE -> "Network available"
            NETWORK_IS_BAD -> "Is Network bad"
            NETWORK_WIFI -> "Is WIFI available"
            POWER_SAVE_ACTIVE -> "Power save mode activated"
            RAM_AVAILABLE -> "Available RAM"
            RAM_THRESHOLD -> "RAM threshold"
            RAM_IS_LOW -> "Is RAM low"
            RAM_TOTAL -> "Total RAM"
            ROM_NAME -> "ROM-Name"
        }

    /**
     * Returns the value as text, or null where a configuration, service or platform field yields
     * none; booleans come out as "true"/"false" except IS_ROOTED, which uses "Yes"/"No".
     */
    @SuppressLint("MissingPermission")
    fun getStatistic(context: Context): String? = when (this) {
        ANDROID_API_LEVEL -> Build.VERSION.SDK_INT.toString()
        ANDROID_RELEASE_NAME -> Build.VERSION.RELEASE
        API_HOSTNAME -> OA.sharedConfiguration?.apiServer?.value
        // The version code and name are fixed literals rather than values read from the installed
        // package, so they change only when these lines change.
        APP_BUILD_VERSION_CODE -> "4136282"
        APP_BUILD_VERSION_NAME -> "3.17.17"
        APP_PACKAGE_NAME -> context.applicationInfo.packageName
        BATTERY_LEVEL -> MemoryUtils.batteryInfo(context).toString()
        DEVICE -> Build.DEVICE
        DEVICE_MANUFACTURER -> Build.MANUFACTURER
        DEVICE_MODEL -> Build.MODEL
        LOCALE -> OA.sharedConfiguration?.locale?.toString()
        IMAGE_SYNC_OVER_MOBILE_NETWORK -> RepositoryManager.instance(context).get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA).toString()
        IS_ROOTED -> if (DeviceUtils.isRooted(context)) "Yes" else "No"
        MEMORY_AVAILABLE -> MemoryUtils.getAvailableInternalMemorySize(context)
        MEMORY_AVAILABLE_PERCENTAGE -> MemoryUtils.getAvailableInternalMemorySizeInPercent(context)
        MEMORY_TOTAL -> MemoryUtils.getTotalInternalMemorySize(context)
        NETWORK_AVAILABLE -> ConnectivityHelper.isNetworkAvailable(context).toString()
        NETWORK_IS_BAD -> ConnectivityHelper.isBadNetworkConnection(context).toString()
        NETWORK_WIFI -> ConnectivityHelper.isWifiAvailable(context).toString()
        // The safe cast and safe calls yield null instead of throwing when the power service is
        // unavailable.
        POWER_SAVE_ACTIVE -> (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode?.toString()
        RAM_AVAILABLE -> MemoryUtils.getAvailableRAMSize(context)
        RAM_THRESHOLD -> MemoryUtils.getRAMThreshold(context)
        RAM_IS_LOW -> MemoryUtils.isRAMLow(context).toString()
        RAM_TOTAL -> MemoryUtils.getTotalRAMSize(context)
        ROM_NAME -> Build.DISPLAY
    }

    companion object {
        /**
         * @exclude
         */
        @JvmStatic
        fun getAllStatistics(context: Context): Map<DeviceStatistic, String> {
            // associate keeps enum declaration order, and orEmpty turns each null into an empty
            // string, so the map has one entry for every constant and no null values.
            return values().associate { it to it.getStatistic(context).orEmpty() }
        }
    }
}
