/*
 * Sends each request to a configured host instead of the one in its URL, keeping the rest of the
 * URL. customHost is split into scheme, host and port by how it starts and how many colons it has.
 * These parts are applied with OkHttp's HttpUrl builder and the new request is handed to the
 * RequestHandler.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.CanceledException
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

internal class HostRewriteRequestDelegate(private val customHost: String) : RequestDelegate {

    @Throws(CanceledException::class, IOException::class)
    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): Response {
        return try {
            val (host, port, scheme) = when {
                this@HostRewriteRequestDelegate.customHost.startsWith("http") && this@HostRewriteRequestDelegate.customHost.count { it == ':' } == 2 -> {
                    val scheme = this@HostRewriteRequestDelegate.customHost.substringBefore(":")
                    val host =
                        this@HostRewriteRequestDelegate.customHost.substringAfter(":").substringBefore(":").replace("//", "")
                    val port = this@HostRewriteRequestDelegate.customHost.substringAfterLast(":", "")
                        .toIntOrNull() ?: request.url.port
                    Triple(host, port, scheme)
                }

                this@HostRewriteRequestDelegate.customHost.startsWith("http") && this@HostRewriteRequestDelegate.customHost.count { it == ':' } == 1 -> {
                    val scheme = this@HostRewriteRequestDelegate.customHost.substringBefore(":")
                    val host = this@HostRewriteRequestDelegate.customHost.substringAfter(":").replace("//", "")
                    val port = when {
                        this@HostRewriteRequestDelegate.customHost.startsWith("https") -> 443
                        else -> 80
                    }
                    Triple(host, port, scheme)
                }

                // Example: "example.com:8443" gives scheme "https", host "example.com" and port
                // 8443.
                this@HostRewriteRequestDelegate.customHost.count { it == ':' } == 1 -> {
                    val scheme = "https"
                    val host = this@HostRewriteRequestDelegate.customHost.substringBeforeLast(":")
                    val port = this@HostRewriteRequestDelegate.customHost.substringAfterLast(":", "")
                        .toIntOrNull() ?: request.url.port
                    Triple(host, port, scheme)
                }

                else -> {
                    val scheme = "https"
                    val host = this@HostRewriteRequestDelegate.customHost
                    val port = 443
                    Triple(host, port, scheme)
                }
            }

            val url = request.url.newBuilder()
                .host(host)
                .port(port)
                .scheme(scheme)
                .build()
            return requestHandler.request(request.newBuilder().url(url).build(), cachingOptions)
        } catch (e: IllegalArgumentException) {
            requestHandler.request(request, cachingOptions)
        }
    }

}
