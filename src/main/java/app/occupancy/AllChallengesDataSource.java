/*
 * Pages through the full list of community challenges, as detailed objects or snippets, and asks
 * to be refreshed when a challenge is created, updated or deleted. It adds no fields of its own,
 * so parceling is inherited whole and the Parcel constructor only reads the base fields.
 */
package app.occupancy;

import android.content.IntentFilter;
import android.os.Parcel;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

public class AllChallengesDataSource extends DataSource2 {

    @Override
    public IntentFilter[] createIntentFilters()
    {
        // All three filters pass "*" as the id argument, so one source listens for create, update
        // and delete broadcasts of the challenges repository; getIntentFilters returns null
        // instead while the source is disabled.
        final IntentFilter createFilter = Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*");
        final IntentFilter updateFilter = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*");
        final IntentFilter deleteFilter = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*");

        return new IntentFilter[]{ createFilter, updateFilter, deleteFilter };
    }

    @Override
    public DataSourceType getType()
    {
        return DataSourceType.ALL_CHALLENGES;
    }

    @Override
    public void fetchDetailed( OAX oax, int startIndex, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener )
    {
        // The count argument is not applied: the whole challenge list is loaded and the pager
        // starts at startIndex.
        Pager<? extends OoiDetailed> p = oax.communityX().challenges().loadAllChallenges( cachingOptions ).pager( startIndex );

        listener.onResult( Pager.copy( p ) );
    }

    @Override
    public void fetchSnippets( OAX oax, int startIndex, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener )
    {
        // Same as fetchDetailed but with snippets, so both paths page the same list.
        Pager<? extends OoiSnippet> p = oax.communityX().challenges().loadAllChallengeSnippets( cachingOptions ).pager( startIndex );

        listener.onResult( Pager.copy( p ) );
    }

    public AllChallengesDataSource( Parcel in )
    {
        super( in );
    }

    public static final Creator<AllChallengesDataSource> CREATOR = new Creator<AllChallengesDataSource>()
    {
        @Override
        public AllChallengesDataSource createFromParcel( Parcel in )
        {
            // Drops the type ordinal that DataSource2.writeToParcel writes first, as
            // readFromParcel does before its switch.
            in.readInt();
            return new AllChallengesDataSource( in );
        }

        @Override
        public AllChallengesDataSource[] newArray( int size )
        {
            return new AllChallengesDataSource[size];
        }
    };

}
