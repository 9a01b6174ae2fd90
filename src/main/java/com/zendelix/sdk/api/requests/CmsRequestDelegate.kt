package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OARequestDelegate
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.CanceledException
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.regex.Pattern

/**
 * The CMS backend has different semantics compared to the v2 API. This requires rewriting request
 * URLs that are routed to CMS.
 *
 * The general rewrite rules are as follows:
 * - Replace "/project/" path prefix with "/cms/"
 * - If the request contains an API pattern in the whitelist, rewrite that part of the path according
 *   to any matching rule.
 * - Add "orgId" query parameter (if not already set) from the current logon organization ID.
 *
 * Additionally, all requests with a cache tag will have the logon organization ID appended to their cache
 * tag separated by a colon (":").
 */
class CmsRequestDelegate(
    private val wrappedRequestDelegate: RequestDelegate
) : OARequestDelegate {

    private var oa: OAX? = null

    @Throws(CanceledException::class, IOException::class)
    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): Response? {
        val url = request.url
        val path = url.encodedPath

        val apiName = extractApiName(path)

        // Only paths in "/project/<id>/<api>" form whose API name contains a whitelisted fragment
        // are rewritten; all others pass through unchanged.
        return if (apiName != null && needsRewriteForApiName(apiName)) {
            val urlBuilder = url
                .newBuilder()

            // oa is null until setOA(OAX) is called on this delegate
            var optionsOrgId = cachingOptions
            // Without an attached OAX or an active session, the path is still rewritten but no
            // orgId is added and the cache tag stays as is.
            val orgId = oa?.community()?.user()?.activeSession?.getLogonOrgId()
            if (orgId != null) {
                // Add orgId only if not already set
                if (url.queryParameter("orgId") == null) {
                    urlBuilder.addQueryParameter("orgId", orgId)
                }
                // Extend cache tag with current org ID
                if (cachingOptions.tag != null) {
                    optionsOrgId = cachingOptions.newBuilder()
                        .tag("${cachingOptions.tag}:$orgId")
                        .build()
                }
            }

            // Rewrite the URL with updated path and additional query parameters
            val urlRewrite = urlBuilder
                .encodedPath(rewritePath(path, apiName))
                .build()

            wrappedRequestDelegate.request(
                requestHandler,
                request.newBuilder().url(urlRewrite).build(),
                optionsOrgId
            )
        } else {
            wrappedRequestDelegate.request(requestHandler, request, cachingOptions)
        }
    }

    override fun setOA(oa: OAX?) {
        this.oa = oa
        (wrappedRequestDelegate as? OARequestDelegate)?.setOA(oa)
    }

    /**
     * Example: "/project/p1/community/login" becomes "/cms/p1/login". The prefix replacement does
     * not touch the API name, so the second replace still finds it.
     */
    private fun rewritePath(path: String, apiName: String): String {
        var rewrittenApiName = apiName
        if (apiName.contains("community/login")) {
            rewrittenApiName = apiName.replace("community/login", "login")
        } else if (apiName.contains("community/logout")) {
            rewrittenApiName = apiName.replace("community/logout", "logout")
        }

        return path.replace("/project/", "/cms/").replace(apiName, rewrittenApiName)
    }

    private fun needsRewriteForApiName(apiName: String): Boolean {
        // Substring match, so "category/tree" also covers "category/tree/routing" and any name
        // containing "filter" or "search".
        return WHITELISTED_API_NAMES.any { apiPart -> apiName.contains(apiPart) }
    }

    companion object {

        private val WHITELISTED_API_NAMES = setOf(
            "category/tree",
            "category/tree/routing",
            "filter",
            "contents",
            "contentTypes",
            "search",
            "facility",
            "task",
            "sync/ooi/content",
            "community/login",
            "community/logout",
            "setLogonOrg"
        )

        /**
         * The lazy first group stops at the first slash after the project ID; the rest of the
         * path, including later slashes, is the API name.
         */
        private val URL_PATTERN = Pattern.compile("/project/\\S+?/(\\S+)")

        /**
         * Extracts the API name part from a v2 API path.
         *
         * | Path | API name |
         * |------|----------|
         * | '/project/[proj-id]/poi' | 'poi' |
         * | '/project/[proj-id]/category/tree' | 'category/tree' |
         *
         * @return The API name part of a v2 API path or `null` if the path isn't in API style.
         */
        @JvmStatic
        fun extractApiName(path: String?): String? {
            path ?: return null

            val matcher = URL_PATTERN.matcher(path)

            return if (matcher.find() && matcher.groupCount() >= 1) {
                matcher.group(1)
            } else {
                null
            }
        }
    }
}
