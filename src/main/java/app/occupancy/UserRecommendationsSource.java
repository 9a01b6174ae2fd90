/*
 * Wraps a user recommendations query as a parcelable data source. Both fetch methods send the
 * query, with the requested count applied, to the community recommendations API and hand the
 * resulting pager straight to the listener. Parceling keeps only the recommendation type, so a
 * restored source rebuilds its query from the type alone.
 */
package app.occupancy;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

/** Users recommended to the signed-in user (e.g. to follow), of the query's recommendation type. */
public class UserRecommendationsSource extends DataSource2 {

    @NonNull
    public final UserRecommendationsQuery query;

    public UserRecommendationsSource(@NonNull UserRecommendationsQuery query) {
        super();
        this.query = query;
    }

    @Override
    public DataSourceType getType() {
        return DataSourceType.USER_RECOMMENDATIONS_QUERY;
    }

    @Override
    public void fetchDetailed(OAX oax, int startIndex, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener) {
        // The pager starts at startIndex, and the listener is called once, on the calling thread,
        // before this method returns.
        listener.onResult(oax.community().recommendations().findOois(withCount(count), cachingOptions).pager(startIndex));
    }

    @Override
    public void fetchSnippets(OAX oax, int startIndex, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener) {
        listener.onResult(oax.community().recommendations().findOoiSnippets(withCount(count), cachingOptions).pager(startIndex));
    }

    private UserRecommendationsQuery withCount(int count) {
        // A count of -1 keeps the query's own count. Any other value, e.g. 20, builds a new query
        // from it with count 20, and the field stays as given.
        return count != -1 ? query.newBuilder().count(count).build() : query;
    }

    public static final Creator<UserRecommendationsSource> CREATOR = new Creator<UserRecommendationsSource>() {
        @Override
        public UserRecommendationsSource createFromParcel(Parcel in) {
            // One int is read and dropped ahead of the fields the parcel constructor reads.
            in.readInt();
            return new UserRecommendationsSource(in);
        }

        @Override
        public UserRecommendationsSource[] newArray(int size) {
            return new UserRecommendationsSource[size];
        }
    };

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        UserRecommendationsQuery.Type type = query.getType();
        // Only the type is written, and a null type is written as a null string.
        dest.writeString(type != null ? type.getRawValue() : null);
    }

    public UserRecommendationsSource(@NonNull Parcel in) {
        super(in);
        query = UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.from(in.readString())).build();
    }
}
