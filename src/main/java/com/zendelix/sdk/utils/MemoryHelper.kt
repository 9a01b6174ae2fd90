/*
 * Reports battery level, internal storage and RAM figures from Android system services, either as
 * raw byte counts or as strings from Formatter.formatFileSize. Storage figures describe the volume
 * holding context.filesDir. RAM figures come from an ActivityManager.MemoryInfo that is filled
 * anew on each call.
 */
package com.zendelix.sdk.utils

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.text.format.Formatter
import java.io.File
import kotlin.jvm.JvmStatic

public object MemoryHelper {

    @JvmStatic
    public fun batteryInfo(context: Context): Int {
        // Gives 0 when the battery service is not a BatteryManager, otherwise the capacity
        // property, a percentage of full charge.
        return (context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
    }

    private fun formatSize(size: Long, context: Context): String {
        return Formatter.formatFileSize(context, size)
    }

    @JvmStatic
    public fun getAvailableInternalMemorySize(context: Context): Long {
        // usableSpace counts only the bytes this process may write, which can be fewer than the
        // free bytes on the volume.
        File(context.filesDir.absoluteFile.toString()).also {
            return it.usableSpace
        }
    }

    @JvmStatic
    public fun getAvailableRAMSize(context: Context): String {
        return formatSize(getMemoryInfo(context).availMem, context)
    }

    @JvmStatic
    public fun getFormattedAvailableInternalMemorySize(context: Context): String {
        File(context.filesDir.absoluteFile.toString()).also {
            return formatSize(it.usableSpace, context)
        }
    }

    @JvmStatic
    public fun getFormattedTotalInternalMemorySize(context: Context): String {
        File(context.filesDir.absoluteFile.toString()).also {
            return formatSize(it.totalSpace, context)
        }
    }

    private fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val actManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        // If the activity service is not an ActivityManager, the MemoryInfo is returned without
        // being filled.
        actManager?.getMemoryInfo(memInfo)
        return memInfo
    }

    @JvmStatic
    public fun getRAMThreshold(context: Context): String {
        return formatSize(getMemoryInfo(context).threshold, context)
    }

    @JvmStatic
    public fun getTotalInternalMemorySize(context: Context): Long {
        File(context.filesDir.absoluteFile.toString()).also {
            return it.totalSpace
        }
    }

    @JvmStatic
    public fun getTotalRAMSize(context: Context): String {
        return formatSize(getMemoryInfo(context).totalMem, context)
    }

    @JvmStatic
    public fun isLowStorage(context: Context): Boolean {
        // see Intent.ACTION_DEVICE_STORAGE_LOW
        val available = getAvailableInternalMemorySize(context)

        // Storage is low when at most 10 percent is usable: 6 GB of 64 GB gives 9.4, so true. The
        // 100f makes the division floating point, so a total of 0 gives NaN or infinity, both of
        // which yield false.
        return (available * 100f / getTotalInternalMemorySize(context)) <= 10.0
    }

    @JvmStatic
    public fun isRAMLow(context: Context): Boolean {
        return getMemoryInfo(context).lowMemory
    }
}
