/*
 * Wraps a ready-made social feed query as a feed data source and turns it into a pager of feed
 * items when asked. For parceling, writeToParcel writes the query inside a SocialFeedQueryWrapper
 * after the base class data. The Parcel constructor unwraps it from that same position.
 */
package app.feed2

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.utils.parcelable.query.SocialFeedQueryWrapper

class SocialFeedSource : FeedDataSource {

    val query: SocialFeedQuery

    constructor(query: SocialFeedQuery) {
        this.query = query
    }

    override fun getIntentFilters(): Array<IntentFilter> = defaultIntentFilters()

    override fun getSourceType(): SourceType = SourceType.SOCIAL_FEED

    /**
     * Passes the stored query unchanged, with the caller's caching options, and hands the
     * resulting pager to the listener at once.
     */
    override fun loadPager(oa: OAX, pageSize: Int, maxCount: Int, cachingOptions: CachingOptions?, listener: ResultListener<Pager<FeedItem>>) {
        listener.onResult(
                oa.community().social().loadSocialFeed(
                        query, cachingOptions).pager(pageSize))
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeParcelable(SocialFeedQueryWrapper(query), flags)
    }

    constructor(inParcel: Parcel) : super(inParcel) {
        // The wrapper's own class loader lets the parcel instantiate it. If the wrapper or its
        // value is missing, a query built from an empty builder takes its place.
        val queryWrapper = inParcel.readParcelable<SocialFeedQueryWrapper>(SocialFeedQueryWrapper::class.java.classLoader)
        // query not allowed to be null
        query = queryWrapper?.value() ?: SocialFeedQuery.builder().build()
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<SocialFeedSource> {
            // The leading int is read and discarded before the constructor reads the remaining
            // fields.
            override fun createFromParcel(inParcel: Parcel): SocialFeedSource {
                // Parcelable version
                @Suppress("UNUSED_VARIABLE")
                val version = inParcel.readInt()

                return SocialFeedSource(inParcel)
            }

            override fun newArray(size: Int): Array<SocialFeedSource?> {
                return arrayOfNulls(size)
            }
        }
    }
}
