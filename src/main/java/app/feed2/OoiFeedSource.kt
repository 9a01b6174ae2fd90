/*
 * Describes a feed bound to one user or organization id, builds the matching feed query when
 * asked, and hands the caller a pager over its items. The id and type survive parceling.
 * writeToParcel appends the id and the type's raw value after the base class data. The Parcel
 * constructor reads them back in the same order, after the CREATOR has consumed a leading int.
 */
package app.feed2

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.community.query.FeedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.Pager

class OoiFeedSource : FeedDataSource {

    private val ooiId: String
    private val ooiType: OoiType

    constructor(id: String, type: OoiType) {
        this.ooiId = id
        this.ooiType = type
    }

    /**
     * Requires a non-null id string in the parcel, because readString()!! throws
     * NullPointerException otherwise.
     */
    constructor(inParcel: Parcel) : super(inParcel) {
        ooiId = inParcel.readString()!!
        ooiType = OoiType.from(inParcel.readString())
    }

    override fun getIntentFilters(): Array<IntentFilter> = defaultIntentFilters()

    override fun getSourceType(): SourceType = SourceType.FEED

    override fun loadPager(oa: OAX, pageSize: Int, maxCount: Int, cachingOptions: CachingOptions?, listener: ResultListener<Pager<FeedItem>>) {
        // Only USER and ORGANIZATION map to a query; any other type throws here, before the
        // listener is called.
        val query = when (ooiType) {
            OoiType.USER -> FeedQuery.builder().userId(ooiId).build()
            OoiType.ORGANIZATION -> FeedQuery.builder().organizationId(ooiId).build()
            else -> throw IllegalArgumentException("OoiType ${ooiType.mRawValue} in feed not allowed")
        }

        // The listener is called right away, on the calling thread, with a pager whose page size
        // is pageSize.
        listener.onResult(
                oa.community().loadFeed(query, cachingOptions).pager(pageSize))
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(ooiId)
        parcel.writeString(ooiType.mRawValue)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<OoiFeedSource> = object : Parcelable.Creator<OoiFeedSource> {
            override fun createFromParcel(inParcel: Parcel): OoiFeedSource {
                // Parcelable version
                @Suppress("UNUSED_VARIABLE")
                val version = inParcel.readInt()

                return OoiFeedSource(inParcel)
            }

            override fun newArray(size: Int): Array<OoiFeedSource?> {
                return arrayOfNulls(size)
            }
        }
    }
}
