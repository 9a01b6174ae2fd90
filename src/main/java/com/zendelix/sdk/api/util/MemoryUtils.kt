/*
 * Reads battery, storage and RAM figures from Android system services and the file system, and
 * turns byte counts into localized size strings through formatSize. Storage figures describe the
 * volume that holds the app's internal files directory. RAM figures come from a fresh
 * ActivityManager.MemoryInfo fetched on each call.
 */
package com.zendelix.sdk.api.util

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.text.format.Formatter
import java.io.File

/**
 * Helper to get memory-relevant values.
 *
 */
public object MemoryUtils {

    @JvmStatic
    fun batteryInfo(context: Context): Int {
        // Returns the battery capacity property, a percentage, or 0 when the battery service is
        // unavailable.
        return (context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
    }

    private fun formatSize(size: Long, context: Context): String {
        return Formatter.formatFileSize(context, size)
    }

    @JvmStatic
    fun getAvailableInternalMemorySize(context: Context): String {
        val file = File(context.filesDir.absoluteFile.toString())
        return formatSize(file.usableSpace, context)
    }

    @JvmStatic
    fun getAvailableInternalMemorySizeInPercent(context: Context): String {
        val file = File(context.filesDir.absoluteFile.toString())
        // Example: 25 GB usable of 100 GB total gives "25.00 %"; the number uses the default
        // locale, and a total of 0 yields NaN rather than an exception.
        return "${String.format("%.2f", (file.usableSpace.toFloat() / file.totalSpace) * 100)} %"
    }

    @JvmStatic
    fun getAvailableRAMSize(context: Context): String {
        return formatSize(getMemoryInfo(context).availMem, context)
    }

    private fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    @JvmStatic
    fun getRAMThreshold(context: Context): String {
        return formatSize(getMemoryInfo(context).threshold, context)
    }

    @JvmStatic
    fun getTotalInternalMemorySize(context: Context): String {
        val file = File(context.filesDir.absoluteFile.toString())
        return formatSize(file.totalSpace, context)
    }

    @JvmStatic
    fun getTotalRAMSize(context: Context): String {
        return formatSize(getMemoryInfo(context).totalMem, context)
    }

    @JvmStatic
    fun isRAMLow(context: Context): Boolean {
        return getMemoryInfo(context).lowMemory
    }

}
