/*
 * Exposes a NearbyQuery as a DataSource2 that fetches nearby OOIs, detailed or as snippets,
 * through oa.nearby(). Each fetch applies the caller's maxCount, wraps the result in a pager of
 * pageSize, and passes it to the listener before returning. For parcelling, the superclass's data
 * is written first, followed by the query in a NearbyQueryWrapper; the parcel constructor reads
 * them in that order.
 */
package app.occupancy

import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.utils.parcelable.query.NearbyQueryWrapper

class NearbyOoiQuery : DataSource2 {

    val query: NearbyQuery

    constructor(nearbyQuery: NearbyQuery) : super() {
        query = nearbyQuery
    }

    override fun getType(): DataSourceType? = DataSourceType.NEARBY_QUERY

    /**
     * -1 keeps the query's own count; any other value, e.g. 20, builds a new query through
     * newBuilder with count 20.
     */
    fun NearbyQuery.withMaxCount(maxCount: Int): NearbyQuery {
        return if (maxCount == -1)
            this
        else
            this.newBuilder().count(maxCount).build()
    }

    override fun fetchDetailed(
        oa: OAX,
        pageSize: Int,
        maxCount: Int,
        cachingOptions: CachingOptions?,
        listener: ResultListener<Pager<OoiDetailed>>
    ) {
        val pager = oa.nearby().findOois(
            query.withMaxCount(maxCount),
            cachingOptions
        ).pager(pageSize)
        // The listener is invoked synchronously on the calling thread.
        listener.onResult(pager)
    }

    override fun fetchSnippets(
        oa: OAX,
        pageSize: Int,
        maxCount: Int,
        cachingOptions: CachingOptions?,
        listener: ResultListener<Pager<OoiSnippet>>
    ) {
        val pager = oa.nearby().findOoiSnippets(
            query.withMaxCount(maxCount),
            cachingOptions
        ).pager(pageSize)
        listener.onResult(pager)
    }

    constructor(inParcel: Parcel) : super(inParcel) {
        // Runs after the superclass has read its fields; a missing wrapper or value throws
        // IllegalArgumentException.
        query = inParcel.readParcelable<NearbyQueryWrapper>(
            NearbyQueryWrapper::class.java.classLoader
        )?.value() ?: throw IllegalArgumentException("Wrapper or Wrappervalue not preset")
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeParcelable(NearbyQueryWrapper(query), flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NearbyOoiQuery> =
            object : Parcelable.Creator<NearbyOoiQuery> {
                override fun createFromParcel(inParcel: Parcel): NearbyOoiQuery {
                    // One leading int is read and discarded before the constructor reads the rest.
                    inParcel.readInt()
                    return NearbyOoiQuery(inParcel)
                }

                override fun newArray(size: Int): Array<NearbyOoiQuery?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
