package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.ObjectCache
import okhttp3.Request
import kotlin.jvm.JvmStatic

/**
 *
 * [CachingOptions] allows for custom caching strategies that can be set on an [RequestOperation]
 * These options have no effect on global caching, but are only applied on the individual [RequestOperation] they are
 * associated with.
 *
 * By default, caching is performed with the [Policy.UPDATE] strategy. For further strategies see [CachingOptions.Policy].
 *
 */
public class CachingOptions private constructor(builder: Builder) {

    /**
     * The following caching strategies are available:
     * - [UPDATE] -> will perform a default okhttp web request. If the web returns either the status NOT_MODIFIED or no response at all it will use the cached value (status 304).
     * - [UPDATE_BACKGROUND] -> will return the cached value if available, but load fresh data in the background if it is stale,
     * - [USE_CACHED_VALUE] -> only uses the cached value, without a network request
     * - [DONT_CACHE] -> will fetch the resource from the network
     *
     * Default: [UPDATE]
     */
    public val policy: Policy = builder.policy

    /**
     * The maximum staleness in seconds that is accepted for a cached response.
     *
     * Default: -1 (no maxStale set)
     */
    public val maxStale: Int = builder.maxStale

    /**
     * Defines if data from cache is returned in case it is too old (depends on [maxStale]
     * The following caching strategies are available:
     * - true -> will return the cached value no matter how old it is
     * - false -> will throw an error if the cache is too old
     *
     * Default: True
     */
    public val allowStaleDataBeforeFailing: Boolean = builder.allowStaleDataBeforeFailing

    /**
     * Optional callback that will allow to get notified about updates when executing a web request.
     *
     * Default: null (no callback)
     */
    public val updateCallback: UpdateCallback? = builder.updateCallback

    /**
     * Optional object cache.
     *
     * Default: null
     */
    public val objectCache: ObjectCache? = builder.objectCache

    /**
     * Optional tag.
     *
     * Default: null
     */
    public val tag: String? = builder.tag

    /**
     * Entry point for building options; every field starts at its Builder default.
     */
    public companion object {

        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }

    }

    /**
     * Copies every field, so a changed copy leaves this instance as it was.
     */
    public fun newBuilder(): Builder {
        return Builder(this)
    }

    public enum class Policy {
        UPDATE,
        UPDATE_BACKGROUND,
        USE_CACHED_VALUE,
        DONT_CACHE
    }

    public interface UpdateCallback {
        public fun onUpdate(updateResult: UpdateResult, request: Request)
    }

    public enum class UpdateResult {
        UPDATED,
        NOT_MODIFIED
    }

    /**
     * Defaults here are the documented defaults of CachingOptions: UPDATE, maxStale -1, stale data
     * allowed.
     */
    public class Builder() {

        /**
         * Seconds; -1 means no limit is added to the request's cache control.
         */
        public var maxStale: Int = -1
        public var policy: Policy = Policy.UPDATE
        /**
         * True keeps serving an over-age cached copy instead of throwing IOException.
         */
        public var allowStaleDataBeforeFailing: Boolean = true
        public var updateCallback: UpdateCallback? = null
        public var objectCache: ObjectCache? = null
        public var tag: String? = null

        /**
         * Must copy every field; one left out would silently reset to its default in newBuilder()
         * copies.
         */
        internal constructor(copy: CachingOptions) : this() {
            copy.also {
                maxStale = it.maxStale
                policy = it.policy
                updateCallback = it.updateCallback
                tag = it.tag
                allowStaleDataBeforeFailing = it.allowStaleDataBeforeFailing
                objectCache = it.objectCache
            }
        }

        /**
         * Options are immutable once built; later builder changes do not affect them.
         */
        public fun build(): CachingOptions {
            return CachingOptions(this)
        }

        /**
         * Only values other than -1 change the request; with -1 every stale response counts as too
         * old.
         */
        public fun maxStale(maxStale: Int): Builder = apply {
            this.maxStale = maxStale
        }

        public fun policy(policy: Policy): Builder = apply {
            this.policy = policy
        }

        public fun updateCallback(updateCallback: UpdateCallback?): Builder = apply {
            this.updateCallback = updateCallback
        }

        public fun tag(tag: String?): Builder = apply {
            this.tag = tag
        }

        public fun allowStaleDataBeforeFailing(allowStaleDataBeforeFailing: Boolean): Builder = apply {
            this.allowStaleDataBeforeFailing = allowStaleDataBeforeFailing
        }

        public fun objectCache(objectCache: ObjectCache?): Builder =
            apply {
                this.objectCache = objectCache
            }
    }
}
