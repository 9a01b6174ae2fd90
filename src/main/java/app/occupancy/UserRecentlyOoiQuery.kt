/*
 * Exposes a UserRecentlyQuery as a DataSource2 that fetches a user's recently used OOIs, detailed
 * or as snippets, through oa.community().recently(). Each fetch applies the caller's maxCount,
 * wraps the result in a pager of pageSize and passes it to the listener before returning. It also
 * supplies intent filters for sync-manager reset broadcasts and user-profile repository updates.
 * For parcelling, the superclass's data is written first, followed by the query in a
 * UserRecentlyQueryWrapper; the parcel constructor reads them in the same order.
 */
package app.occupancy

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.community.query.UserRecentlyQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.utils.parcelable.query.UserRecentlyQueryWrapper

class UserRecentlyOoiQuery : DataSource2 {

    val query: UserRecentlyQuery

    constructor(query: UserRecentlyQuery) : super() {
        this.query = query
    }

    override fun getType(): DataSourceType? = DataSourceType.USER_RECENTLY_QUERY

    /**
     * Matches sync-manager reset and safe-reset actions, plus user-profile updates for any id via
     * the "*" wildcard.
     */
    override fun createIntentFilters(): Array<IntentFilter> {
        return arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*")
        )
    }

    fun UserRecentlyQuery.withMaxCount(maxCount: Int): UserRecentlyQuery {
        // -1 keeps the query's own count; any other value, e.g. 10, builds a new query through
        // newBuilder with count 10.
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
        val pager = oa.community().recently().findOois(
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
        val pager = oa.community().recently().findOoiSnippets(
            query.withMaxCount(maxCount),
            cachingOptions
        ).pager(pageSize)
        listener.onResult(pager)
    }

    constructor(inParcel: Parcel) : super(inParcel) {
        // Runs after the superclass has read its fields; a missing wrapper or value throws
        // IllegalArgumentException.
        query = inParcel.readParcelable<UserRecentlyQueryWrapper>(
            UserRecentlyQueryWrapper::class.java.classLoader
        )?.value() ?: throw IllegalArgumentException("Wrapper or Wrappervalue not preset")
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeParcelable(UserRecentlyQueryWrapper(query), flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserRecentlyOoiQuery> =
            object : Parcelable.Creator<UserRecentlyOoiQuery> {
                override fun createFromParcel(inParcel: Parcel): UserRecentlyOoiQuery {
                    // One leading int is read and discarded before the constructor reads the rest.
                    inParcel.readInt()
                    return UserRecentlyOoiQuery(inParcel)
                }

                override fun newArray(size: Int): Array<UserRecentlyOoiQuery?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
