package app.feed2

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.paging.Pager

/**
 * Where a feed's items come from. Parcelled as a version int followed by the subclass's fields;
 * each subclass's CREATOR reads the version before calling its Parcel constructor.
 */
abstract class FeedDataSource : Parcelable {

    enum class SourceType { FEED, SOCIAL_FEED }

    constructor()

    @Suppress("UNUSED_PARAMETER")
    constructor(inParcel: Parcel)

    /** Broadcasts after which the feed reloads. */
    abstract fun getIntentFilters(): Array<IntentFilter>

    abstract fun getSourceType(): SourceType

    abstract fun loadPager(oa: OAX, pageSize: Int, maxCount: Int, cachingOptions: CachingOptions?, listener: ResultListener<Pager<FeedItem>>)

    /** Profile and follow changes change what a feed shows. */
    protected fun defaultIntentFilters(): Array<IntentFilter> = arrayOf(
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),
        Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(VERSION)
    }

    override fun describeContents(): Int = 0

    private companion object {
        const val VERSION = 1
    }
}
