/*
 * Serves avalanche reports as paged detailed objects or snippets for one stored base query, and
 * carries that query through a Parcel. Every fetch applies the page size to the base query, asks
 * the SDK's avalanche report API, and gives the listener the pager that starts at startIndex. The
 * base class writes its fields first and the query wrapper follows. The Parcel constructor reads
 * them back in that order, after the type ordinal has been consumed by the caller.
 */
package app.occupancy;

import android.content.IntentFilter;
import android.os.Parcel;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.AvalancheReportQueryWrapper;

public class AvalancheReportDataSource extends DataSource2
{

    /**
     * Stays as constructed; page sizes are applied per fetch by withCount and never stored back.
     */
    public final AvalancheReportQuery mBaseQuery;

    public AvalancheReportDataSource( AvalancheReportQuery query )
    {
        mBaseQuery = query;
    }

    public final AvalancheReportQuery withCount( AvalancheReportQuery query, int count )
    {
        // A count of -1 means no page size was set, so the query is used unchanged; any other
        // value, say 10, gives a rebuilt query with count 10.
        return ( count != -1 ) ? query.newBuilder().count( count ).build() : query;
    }

	@Override
	public IntentFilter[] createIntentFilters()
	{
		// This source has no broadcasts to reload on.
		return null;
	}

	@Override
	public DataSourceType getType()
    {
        return DataSourceType.AVALANCHE_REPORT_QUERY;
    }

    @Override
    public void fetchDetailed( OAX oax, int startIndex, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener )
    {
        AvalancheReportQuery queryWithCount = withCount( mBaseQuery, count );
        // Both fetch methods size the query the same way, so detailed and snippet pages for one
        // count line up.
        Pager<? extends OoiDetailed> pager = oax.avalancheReport().loadAvalancheReports( queryWithCount, cachingOptions ).pager( startIndex );

        listener.onResult( Pager.copy( pager ) );
    }

    @Override
    public void fetchSnippets( OAX oax, int startIndex, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener )
    {
        AvalancheReportQuery queryWithCount = withCount( mBaseQuery, count );
        Pager<? extends OoiSnippet> pager = oax.avalancheReport().loadAvalancheReportSnippets( queryWithCount, cachingOptions ).pager( startIndex );

        listener.onResult( Pager.copy( pager ) );
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // The ordinal and base fields go first; the wrapper is appended after them, matching the
        // read order in the Parcel constructor.
        super.writeToParcel( dest, flags );
        dest.writeParcelable( new AvalancheReportQueryWrapper( mBaseQuery ), flags );
    }

    public static final Creator<AvalancheReportDataSource> CREATOR = new Creator<AvalancheReportDataSource>()
    {
        @Override
        public AvalancheReportDataSource createFromParcel( Parcel in )
        {
            // skip ordinal
            in.readInt();
            // Reached after the ordinal has been skipped above; readFromParcel skips it too before
            // calling the same constructor.
            return new AvalancheReportDataSource( in );
        }

        @Override
        public AvalancheReportDataSource[] newArray( int size )
        {
            return new AvalancheReportDataSource[size];
        }
    };

    public AvalancheReportDataSource( Parcel in )
    {
        super( in );
        // Reads the query wrapper appended last by writeToParcel and unwraps the query from it.
        mBaseQuery = in.<AvalancheReportQueryWrapper>readParcelable( AvalancheReportQueryWrapper.class.getClassLoader() ).value();
    }

}
