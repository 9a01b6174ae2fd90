/*
 * Rates the device's current network through the system ConnectivityManager taken from the
 * application context, and turns that rating into a suggested timeout in milliseconds. A null
 * context or a missing service makes every check return false. isBadNetworkConnection rates only
 * the active network and passes mobile subtypes on to isFastMobileConnection, while
 * isWifiAvailable scans every network; suggestTimeout asks Wi-Fi first, then bad connection.
 */
package com.zendelix.sdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

/**
 * Internal helper class for connectivity related tasks.
 */
internal object ConnectivityHelper {

    /**
     * True only when an active network exists and is not fast; with no active network this returns
     * false, so an offline device is not rated as bad.
     */
    @Suppress("SpellCheckingInspection")
    @JvmStatic
    fun isBadNetworkConnection(context: Context?): Boolean =
        getConnectivityManager(context)?.activeNetworkInfo
            ?.let { networkInfo ->
                !isFastNetworkConnection(networkInfo)
            }
            ?: false

    @Suppress("SpellCheckingInspection")
    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean =
        getConnectivityManager(context)?.activeNetworkInfo?.isConnectedOrConnecting ?: false

    /**
     * Any connected Wi-Fi network counts, even when it is not the active one; a network whose info
     * is null counts as not Wi-Fi.
     */
    @JvmStatic
    fun isWifiAvailable(context: Context?): Boolean {
        val connectivityManager = getConnectivityManager(context)

        @Suppress("DEPRECATION")
        return connectivityManager?.allNetworks?.firstOrNull {
            getConnectivityManager(context)?.getNetworkInfo(it)?.let { networkInfo ->
                networkInfo.type == ConnectivityManager.TYPE_WIFI &&
                        networkInfo.isConnected
            }
                ?: false
        } != null
    }

    /**
     * This is just a suggestion. For example, use this to set a `connectTimeout` value.
     */
    @JvmStatic
    fun suggestTimeout(context: Context?): Int {
        // Order decides the value: with Wi-Fi connected the result is 5000 even if the active
        // network is slow mobile, and with no network at all it is 10000, since
        // isBadNetworkConnection then returns false.
        return when {
            isWifiAvailable(context) -> 5000
            isBadNetworkConnection(context) -> 20000
            else -> 10000
        }
    }

    // - Private

    private fun getConnectivityManager(context: Context?) =
        context?.applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Only Wi-Fi and fast mobile subtypes count as fast; every other network type counts as slow.
     */
    private fun isFastNetworkConnection(networkInfo: NetworkInfo): Boolean =
        when (networkInfo.type) {
            ConnectivityManager.TYPE_WIFI -> true

            ConnectivityManager.TYPE_MOBILE -> isFastMobileConnection(networkInfo.subtype)

            else -> false
        }

    /**
     * Subtypes not listed here fall to else and count as slow, just like the named slow ones.
     */
    @Suppress("DEPRECATION")
    private fun isFastMobileConnection(mobileType: Int): Boolean =
        when (mobileType) {
            // Fast
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_UMTS,
            -> true

            // Slow
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            -> false

            else -> false
        }
}
