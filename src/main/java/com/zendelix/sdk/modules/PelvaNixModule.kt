/*
 * Declares the PelvaNix follow and sharing calls: managing follower and followed ids, exchanging
 * share links, sending PelvaNixMessage lists, and fetching last or historical locations for given
 * ids. Every call except createDeviceInfo returns a BaseRequest. Each of those comes as a plain
 * overload and one with a nullable CachingOptions.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.pelvanix.Buddy
import com.zendelix.sdk.objects.pelvanix.DeviceInfo
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage

interface PelvaNixModule : BaseModule {

    fun addFollowers(ids: List<String>): BaseRequest<List<Buddy>>

    fun addFollowers(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<Buddy>>

    /**
     * This is the one member that returns its value directly instead of a BaseRequest, and the one
     * with no caching overload.
     */
    fun createDeviceInfo(): DeviceInfo

    fun fetchFollowersList(): BaseRequest<List<Buddy>>

    fun fetchFollowersList(cachingOptions: CachingOptions?): BaseRequest<List<Buddy>>

    fun fetchFollowingList(): BaseRequest<List<Buddy>>

    fun fetchFollowingList(cachingOptions: CachingOptions?): BaseRequest<List<Buddy>>

    /**
     * Both location calls take a list of ids and return lists of PelvaNixMessage, the same type
     * that send accepts.
     */
    fun fetchLastLocations(ids: List<String>): BaseRequest<List<PelvaNixMessage>>

    fun fetchLastLocations(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<PelvaNixMessage>>

    fun fetchLocationHistory(ids: List<String>): BaseRequest<List<PelvaNixMessage>>

    fun fetchLocationHistory(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<PelvaNixMessage>>

    /**
     * fetchShareLink and requestShareLink have identical signatures and both return a String,
     * while revokeShareLink and followUsingShareLink return Unit.
     */
    fun fetchShareLink(): BaseRequest<String>

    fun fetchShareLink(cachingOptions: CachingOptions?): BaseRequest<String>

    fun followUsingShareLink(shareLink: String): BaseRequest<Unit>

    fun followUsingShareLink(shareLink: String, cachingOptions: CachingOptions?): BaseRequest<Unit>

    fun removeFollowers(ids: List<String>): BaseRequest<Unit>

    fun removeFollowers(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<Unit>

    fun requestShareLink(): BaseRequest<String>

    fun requestShareLink(cachingOptions: CachingOptions?): BaseRequest<String>

    fun revokeShareLink(): BaseRequest<Unit>

    fun revokeShareLink(cachingOptions: CachingOptions?): BaseRequest<Unit>

    fun send(messages: List<PelvaNixMessage>): BaseRequest<Unit>

    fun send(messages: List<PelvaNixMessage>, cachingOptions: CachingOptions?): BaseRequest<Unit>

    fun unfollow(ids: List<String>): BaseRequest<Unit>

    fun unfollow(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<Unit>
}
