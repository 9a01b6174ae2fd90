package app.network2

import java.net.InetAddress
import java.net.UnknownHostException

/** A domain name service that resolves IP addresses for host names. */
interface Dns {

    /**
     * Returns the IP addresses of `hostname`.
     */
     fun lookup(hostname: String): List<InetAddress>

    companion object DnsCompanion {
        /** A DNS that uses [InetAddress.getAllByName] to look up IP addresses. */
         @JvmField
         val system: Dns = SystemDns()

        class SystemDns : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                // InetAddress.getAllByName can throw NullPointerException; it is rethrown as
                // UnknownHostException with the original as cause, so callers only handle one
                // failure type.
                try {
                    return InetAddress.getAllByName(hostname).toList()
                } catch (e: NullPointerException) {
                    val unknownHostException = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
                    unknownHostException.initCause(e)
                    throw unknownHostException
                }

            }
        }
    }
}
