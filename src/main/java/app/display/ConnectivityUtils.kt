package app.display

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.telephony.TelephonyManager

object ConnectivityUtils {

    /**
     * Returns a ConnectivityManager instance from the given context.
     *
     *
     * This method retrieves a system service and may have the overhead of getting a system
     * service.<br></br>
     * You should, if possible, retrieve the connectivity manager manually once and re-use
     * the instance throughout the app.
     */
    private fun getConnectivityManager(context: Context): ConnectivityManager {
        // Uses the application context so the service lookup does not hold onto an activity.
        return context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    fun isOnSlowNetwork(context: Context): Boolean {
        val activeNetworkInfo = getConnectivityManager(context).activeNetworkInfo
        // No active network counts as not slow, so offline is reported as false here.
        return activeNetworkInfo != null && !isHighSpeedNetwork(activeNetworkInfo)
    }

    fun isFastMobileSubtype(mobileType: Int): Boolean {
        // Determine the mobile connection subtype (3G, 4G, etc.)
        return when (mobileType) {
            // Unknown subtypes are grouped with the 2G-era types and treated as slow.
            TelephonyManager.NETWORK_TYPE_UNKNOWN, TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_1xRTT -> false
            else -> true // all other subtypes are treated as fast
        }
    }

    private fun isHighSpeedNetwork(networkInfo: NetworkInfo): Boolean {
        var isHighSpeed = true
        val typeName = networkInfo.typeName
        val subtypeName = networkInfo.subtypeName
        ("network type: $typeName, subtype: $subtypeName")
        when (networkInfo.type) {
            // Wi-Fi is always fast; mobile depends on its subtype; any other type, such as
            // Ethernet or Bluetooth, counts as slow.
            ConnectivityManager.TYPE_WIFI -> isHighSpeed = true
            ConnectivityManager.TYPE_MOBILE -> isHighSpeed = isFastMobileSubtype(networkInfo.subtype)
            else -> isHighSpeed = false
        }
        return isHighSpeed
    }

    /**
     * Check if there is any connectivity.
     *
     * @param context the application context
     * @return `true` if connected or in the process of connecting, `false` otherwise
     */
    @JvmStatic
    fun isOnline(context: Context): Boolean {
        val activeNetworkInfo = getConnectivityManager(context).activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

    private fun isWifiConnected(context: Context): Boolean {
        // Scans every network, not just the active one, so a connected Wi-Fi is found even when
        // another network is the default.
        for (network in getConnectivityManager(context).allNetworks) {
            val networkInfo = getConnectivityManager(context).getNetworkInfo(network)
            if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected) {
                return true
            }
        }
        return false
    }

    /**
     * @return Preferred connect-timeout interval in milliseconds.
     */
    fun getRequestTimeoutMillis(context: Context): Int {
        // Wi-Fi gets 5s, slow mobile 20s, everything else 10s, including no network at all.
        return if (isWifiConnected(context)) {
            5000
        } else {
            if (isOnSlowNetwork(context)) {
                20000
            } else {
                10000
            }
        }
    }
}
