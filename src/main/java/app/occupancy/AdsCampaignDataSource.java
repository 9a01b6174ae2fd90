/*
 * Serves ad campaign results as paged detailed objects or snippets for one stored base query, and
 * carries that query through a Parcel. Each fetch applies the requested page size to the base
 * query and asks the SDK's ads campaign API. It then hands the pager for startIndex to the
 * listener within the same call. Parceling writes the base fields first and the query wrapper
 * after them, and the Parcel constructor reads them back in that same order.
 */
package app.occupancy;

import android.content.IntentFilter;
import android.os.Parcel;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.AdsCampaignQueryWrapper;

public class AdsCampaignDataSource extends DataSource2
{

    /**
     * Never reassigned after construction; fetches derive a sized query through withCount instead
     * of changing this one.
     */
    public final AdsCampaignQuery mBaseQuery;

    public AdsCampaignDataSource( AdsCampaignQuery query )
    {
        mBaseQuery = query;
    }

    public final AdsCampaignQuery withCount( AdsCampaignQuery query, int count )
    {
        // -1 is the unset count sentinel from DataSource2, so the base query is returned as it is;
        // a count of 20 yields a query rebuilt with count 20.
        return ( count != -1 ) ? query.newBuilder().count( count ).build() : query;
    }

	@Override
	public IntentFilter[] createIntentFilters()
	{
		// No broadcasts refresh this source, and getIntentFilters passes this null on.
		return null;
	}

	@Override
	public DataSourceType getType()
    {
        return DataSourceType.ADS_CAMPAIGN_QUERY;
    }

    @Override
    public void fetchDetailed( OAX oax, int startIndex, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener )
    {
        AdsCampaignQuery queryWithCount = withCount( mBaseQuery, count );
        // The pager opens at startIndex; a source with a stored start index gets that index here
        // through loadDetailedPage.
        Pager<OoiDetailed> pager = oax.adsCampaign().findAds( queryWithCount, cachingOptions ).pager( startIndex );

        listener.onResult( Pager.copy( pager ) );
    }

    @Override
    public void fetchSnippets( OAX oax, int startIndex, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener )
    {
        AdsCampaignQuery queryWithCount = withCount( mBaseQuery, count );
        Pager<OoiSnippet> pager = oax.adsCampaign().findAdSnippets( queryWithCount, cachingOptions ).pager( startIndex );

        listener.onResult( Pager.copy( pager ) );
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Base fields, led by the type ordinal, must come before the wrapper because the Parcel
        // constructor reads super(in) first.
        super.writeToParcel( dest, flags );
        dest.writeParcelable( new AdsCampaignQueryWrapper( mBaseQuery ), flags );
    }

    public static final Creator<AdsCampaignDataSource> CREATOR = new Creator<AdsCampaignDataSource>()
    {
        @Override
        public AdsCampaignDataSource createFromParcel( Parcel in )
        {
            // skip ordinal
            in.readInt();
            // When the parcel is read through DataSource2.readFromParcel instead, that method
            // consumes the ordinal itself before calling this constructor.
            return new AdsCampaignDataSource( in );
        }

        @Override
        public AdsCampaignDataSource[] newArray( int size )
        {
            return new AdsCampaignDataSource[size];
        }
    };

    public AdsCampaignDataSource( Parcel in )
    {
        super( in );
        // Reads the wrapper that writeToParcel writes last and unwraps the query from it.
        mBaseQuery = in.<AdsCampaignQueryWrapper>readParcelable( AdsCampaignQueryWrapper.class.getClassLoader() ).value();
    }

}
