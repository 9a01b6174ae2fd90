/*
 * Defines a parcelable, pageable source of outdoor objects: each subclass names its type, fetches
 * detailed objects or snippets from the SDK, and may supply broadcast filters that should trigger
 * a reload. The base keeps paging state, status flags and the user's selection and configuration.
 * loadDetailedPage and loadSnippetPage feed the stored start index and count into the subclass
 * fetch. Every parcel is tagged with the type ordinal so readFromParcel can rebuild the right
 * subclass, and subclasses append their own fields after the base ones.
 */
package app.occupancy;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

public abstract class DataSource2 implements Parcelable
{
	/**
	 * -1 means unset for both: loads then use the caller's start index, and the query sources
	 * leave their query's count untouched.
	 */
	public int     mStartIndex = -1;
	public int     mCount      = -1;
	public boolean mLoaded     = false;
	public boolean mDisabled   = false;

    // Signalizes whether the data source has already been cached
    public boolean mCached = false;

	// The user's selection (id of the selected item) and display setup, kept when a query is refined
	public String  mSelection;
	public Bundle  mConfiguration;

	/**
	 * The ordinal is the type tag in a parcel and is decoded with values()[ordinal], so writer and
	 * reader must share one ordering; reordering or removing constants changes the tag each type
	 * writes, while appending keeps earlier tags.
	 */
	public enum DataSourceType
	{
		BASKET, ID_LIST, FILTER, CONTENT_QUERY, RELATED_QUERY, REPOSITORY_QUERY, AVALANCHE_REPORT_QUERY,
        PROJECT_BASKETS_QUERY, OFFLINE_MAPS, COMMENT_ANSWERS, IMAGES, USER_RECOMMENDATIONS_QUERY,
        ALL_CHALLENGES, NEARBY_QUERY, ADS_CAMPAIGN_QUERY,
        RELATED_CHALLENGES, OCCUPANCY_ALTERNATIVES, USER_RECENTLY_QUERY;

        /**
         * Same constants in declaration order, returned as a new array on each call.
         */
        public static DataSourceType[] allTypes()
        {
            return new DataSourceType[] { BASKET, ID_LIST, FILTER, CONTENT_QUERY, RELATED_QUERY, REPOSITORY_QUERY,
                AVALANCHE_REPORT_QUERY, PROJECT_BASKETS_QUERY, OFFLINE_MAPS, COMMENT_ANSWERS, IMAGES,
                USER_RECOMMENDATIONS_QUERY, ALL_CHALLENGES, NEARBY_QUERY, ADS_CAMPAIGN_QUERY,
                RELATED_CHALLENGES, OCCUPANCY_ALTERNATIVES, USER_RECENTLY_QUERY };
        }
    }

    public abstract DataSourceType getType();

	public abstract void fetchDetailed( OAX oax, int startIndex, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener );

	public abstract void fetchSnippets( OAX oax, int startIndex, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener );

    /**
     * The base version ignores the pager and returns this instance unchanged.
     */
    public <T extends Identifiable> DataSource2 applyPager( Pager<T> pager )
    {
        return this;
    }

	/**
	 * Default of no filters; callers go through getIntentFilters, which also yields null while the
	 * source is disabled.
	 */
	public IntentFilter[] createIntentFilters()
	{
		return null;
	}

	public DataSource2()
	{
	}

	/**
	 * Starts after the type ordinal, which the caller has already consumed; the reads must mirror
	 * writeToParcel from mCount onward.
	 */
	public DataSource2( Parcel in )
	{
		mCount = in.readInt();
		mStartIndex = in.readInt();
		mLoaded = in.readByte() != 0;
        mDisabled = in.readByte() != 0;
        mCached = in.readByte() != 0;
		mSelection = in.readString();
		// The bundle gets this subclass's class loader so app classes stored inside it can be
		// unparcelled.
		mConfiguration = in.readBundle( getClass().getClassLoader() );
	}

	public int getCount()
	{
		return mCount;
	}

	public int getStartIndex()
	{
		return mStartIndex;
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public boolean hasCount()
	{
		return mCount != -1;
	}

	public boolean hasStartIndex()
	{
		return mStartIndex != -1;
	}

	public void loadDetailedPage( OAX oax, int startIndex, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener )
	{
		// A stored start index overrides the caller's: mStartIndex 40 with a requested 0 fetches
		// from 40, while -1 fetches from 0. mCount is passed as it is, -1 included.
		fetchDetailed( oax, hasStartIndex() ? mStartIndex : startIndex, mCount, cachingOptions, listener );
	}

	public void loadSnippetPage( OAX oax, int startIndex, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener )
	{
		fetchSnippets( oax, hasStartIndex() ? mStartIndex : startIndex, mCount, cachingOptions, listener );
	}

	public void resetCount()
	{
		// Back to the -1 sentinel, so hasCount becomes false and query sources stop overriding
		// their query's count.
		setCount( -1 );
	}

	public void setCount( final int count )
	{
		mCount = count;
	}

	public void setStartIndex( final int startIndex )
	{
		mStartIndex = startIndex;
	}

	public void setLoaded( final boolean loaded )
	{
		mLoaded = loaded;
	}

	public boolean isDisabled()
	{
		return mDisabled;
	}

	public void setDisabled(boolean disabled)
    {
        mDisabled = disabled;
    }

    public IntentFilter[] getIntentFilters()
    {
        // While disabled this returns null; otherwise the subclass builds new filters on each
        // call.
        return mDisabled ? null : createIntentFilters();
    }

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		// The type ordinal goes first so readFromParcel can pick the subclass before any field is
		// read; subclasses append their own fields after this method returns.
		dest.writeInt( getType().ordinal() );
		dest.writeInt( mCount );
		dest.writeInt( mStartIndex );
		dest.writeByte( (byte) (mLoaded ? 1 : 0) );
        dest.writeByte( (byte) (mDisabled ? 1 : 0) );
        dest.writeByte( (byte) (mCached ? 1 : 0) );
		dest.writeString( mSelection );
		dest.writeBundle( mConfiguration );
	}

	public String getSelection()
	{
		return mSelection;
	}

	public void setSelection( String selection )
	{
		mSelection = selection;
	}

	public Bundle getConfiguration()
	{
		return mConfiguration;
	}

	public void setConfiguration( Bundle configuration )
	{
		mConfiguration = configuration;
	}

	public boolean isCached()
    {
        return mCached;
    }

    public void setCached( boolean cached )
    {
        mCached = cached;
    }

	/**
	 * Reads the tag and dispatches, unlike the subclass creators, which skip the tag and always
	 * build their own class.
	 */
	public static final Creator<DataSource2> CREATOR = new Creator<DataSource2>()
	{
		@Override
		public DataSource2 createFromParcel( Parcel in )
		{
			return readFromParcel( in );
		}

		@Override
		public DataSource2[] newArray( int size )
		{
			return new DataSource2[size];
		}
	};

	public static DataSource2 readFromParcel( Parcel in )
	{
		// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
		final DataSourceType type = DataSourceType.values()[in.readInt()];
		switch ( type )
		{
			case BASKET:
				return new BasketSource( in );
			case ID_LIST:
				return new IdListSource( in );
			case FILTER:
				return new FilterQuerySource( in );
			case CONTENT_QUERY:
				return new ContentQuerySource( in );
			case RELATED_QUERY:
				return new RelatedQuerySource( in );
			case REPOSITORY_QUERY:
				return new RepositoryQuerySource( in );
			case AVALANCHE_REPORT_QUERY:
                return new AvalancheReportDataSource( in );
			case PROJECT_BASKETS_QUERY:
                return new ProjectBasketsSource( in );
			case OFFLINE_MAPS:
			    return new OfflineMapsDataSource( in );
			case COMMENT_ANSWERS:
			    return new CommentSource( in );
            case IMAGES:
                return new ImageListSource( in );
            case USER_RECOMMENDATIONS_QUERY:
                return new UserRecommendationsSource( in );
            case ALL_CHALLENGES:
                return new AllChallengesDataSource( in );
            case ADS_CAMPAIGN_QUERY:
                return new AdsCampaignDataSource( in );
            case NEARBY_QUERY:
                return new NearbyOoiQuery( in );
            case RELATED_CHALLENGES:
                return new RelatedChallengesSource( in );
            case OCCUPANCY_ALTERNATIVES:
                return new OccupancyAlternativesSource( in );
            case USER_RECENTLY_QUERY:
                return new UserRecentlyOoiQuery( in );
			// Every constant has a case, so null comes back only if a constant is added without a
			// matching case.
			default:
				return null;
		}
	}
}
