package app.network2

import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Address

/**
 * The concrete route used by a connection: an address, the proxy to go through and the socket
 * address to connect to.
 */
class Route(
        /** The address of the server to reach. */
         val address: Address,
        /** The proxy used by this route. */
         val proxy: Proxy,
        /** The socket address used to make the connection. */
         val socketAddress: InetSocketAddress) {

    /**
     * Returns true if this route tunnels HTTPS through an HTTP proxy.
     */
     fun isHttpProxy(): Boolean {
        // True only when the address has an SSL socket factory and the proxy is an HTTP proxy.
        return address.sslSocketFactory != null && proxy.type() == Proxy.Type.HTTP
    }

    override fun equals(other: Any?): Boolean {
        return other is Route && other.address == address && other.proxy == proxy && other.socketAddress == socketAddress
    }

    /**
     * Combines the same three fields that equals compares, so equal routes hash alike.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + address.hashCode()
        result = 31 * result + proxy.hashCode()
        result = 31 * result + socketAddress.hashCode()
        return result
    }

    override fun toString(): String {
        // Shows only the socket address; address and proxy are left out.
        return "Route{$socketAddress}"
    }
}
