/*
 * Lists offline map snippets from the app's offline maps live data, filtered by whether a map
 * belongs to an object, or resolves owned maps to the downloaded objects they cover. fetchSnippets
 * finds the live data for the SDK context, observes it for an overlay and passes it to
 * handleOfflineMapSnippets. That method either pages over the filtered snippets or loads the
 * related objects' snippets asynchronously and pages them in buildOoiPager. An empty pager answers
 * when no live data or overlay exists. Detailed paging throws, and the five settings are parcelled
 * after the base fields.
 */
package app.occupancy;

import android.content.IntentFilter;
import android.os.Parcel;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import app.live.OfflineMapsLiveData;
import app.models.OfflineMapOverlay;
import app.extensions.LiveDataExtensionsKt;

public class OfflineMapsDataSource extends DataSource2
{

    /**
     * Keep offline maps that belong to an object (owned) or that stand alone (unowned); snippets
     * that are not offline maps pass either way.
     */
    public final boolean mIncludeOwned;
    public final boolean mIncludeUnowned;

    /**
     * Together with a non-null mOoiType, this switches the output from map snippets to snippets of
     * the objects that owned, downloaded maps relate to.
     */
    public final boolean mResolveRelated;
    public final OoiType mOoiType;
    /**
     * Only read when mOoiType is TOUR: true keeps tours labelled PLAN, false keeps tours without
     * that label.
     */
    public final boolean mPlannedOnly;

    public OfflineMapsDataSource( boolean includeOwned, boolean includeUnowned, boolean resolveRelated, OoiType ooiType, boolean plannedOnly )
    {
        super();

        this.mIncludeOwned = includeOwned;
        this.mIncludeUnowned = includeUnowned;
        this.mResolveRelated = resolveRelated;
        this.mOoiType = ooiType;
        this.mPlannedOnly = plannedOnly;
    }

    @Override
    public IntentFilter[] createIntentFilters()
    {
        IntentFilter intentFilter = new IntentFilter();
        // One filter on the offline maps changed action; getIntentFilters suppresses it while the
        // source is disabled.
        intentFilter.addAction( "com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED" );
        return new IntentFilter[]{ intentFilter };
    }

    @Override
    public DataSourceType getType()
    {
        return DataSourceType.OFFLINE_MAPS;
    }

    @Override
    public void fetchDetailed( OAX oax, int startIndex, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener )
    {
        // Callers must use the snippet path; loadDetailedPage on this source throws as well.
        throw new IllegalStateException( "OfflineMapsOoiDataSource does not support DetailedData/-Pager" );
    }

    @Override
    public void fetchSnippets( OAX oax, int startIndex, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener )
    {
        // Fallback pager whose providers return an empty snippet list and an empty id list, so the
        // listener receives a pager rather than null.
        Pager<OoiSnippet> empty = new Pager<OoiSnippet>( startIndex, count, startIndex, startIndex,
            offlineMapSnippetIds -> emptyRequest( offlineMapSnippetIds ),
            ( c, limit ) -> emptyIdListRequest( c, limit ) );

        OfflineMapsLiveData model = OfflineMapsLiveData.findInstance( oax.getContext() );
        // Without a live data instance for this context there is nothing to list.
        if ( model == null ) {
            listener.onResult( empty );
        } else {
            // The listener is answered later from the observer callback, not before fetchSnippets
            // returns.
            LiveDataExtensionsKt.observeForeverOnce( model, overlay -> handleOfflineMapSnippets( listener, empty, oax, cachingOptions, startIndex, count, overlay ) );
        }
    }

    public final void handleOfflineMapSnippets( ResultListener<Pager<OoiSnippet>> listener, Pager<OoiSnippet> empty,
            OAX oax, CachingOptions cachingOptions, int startIndex, int count, OfflineMapOverlay offlineMaps )
    {
        // A null overlay yields the empty pager.
        if ( offlineMaps == null ) {
            listener.onResult( empty );
            return;
        }

        List<OoiSnippet> offlineMapSnippets = offlineMaps.getSnippets();
        List<OoiSnippet> filtered = new ArrayList<>();
        for ( OoiSnippet snippet : offlineMapSnippets ) {
            // A snippet typed OTHER is cast to OtherSnippet, and OFFLINE_MAP data to
            // OfflineMapSnippetData; a snippet of another class throws ClassCastException.
            OtherSnippet baseSnippet = (snippet.getType() == OoiType.OTHER) ? (OtherSnippet) snippet : null;
            if ( baseSnippet != null && baseSnippet.getData().getType() == OtherSnippetData.Type.OFFLINE_MAP ) {
                OfflineMapSnippetData mapSnippet = (OfflineMapSnippetData) baseSnippet.getData();
                boolean belongsToOoi = mapSnippet != null && mapSnippet.belongsToOoi();
                // Example: with mIncludeOwned false and mIncludeUnowned true, a map that belongs
                // to an object is skipped and a standalone map is kept, while a tour snippet never
                // reaches this test and is kept.
                if ((!mIncludeOwned && belongsToOoi) || (!mIncludeUnowned && !belongsToOoi)) {
                    continue;
                }
            }
            filtered.add( snippet );
        }

        // With mOoiType null the resolve flag has no effect and the filtered map snippets are
        // paged as they are.
        if ( mResolveRelated && mOoiType != null ) {
            List<String> ids = new ArrayList<>();
            for ( OoiSnippet snippet : filtered ) {
                OtherSnippet baseSnippet = (snippet.getType() == OoiType.OTHER) ? (OtherSnippet) snippet : null;
                if ( baseSnippet != null && baseSnippet.getData().getType() == OtherSnippetData.Type.OFFLINE_MAP ) {
                    OfflineMapSnippetData mapSnippet = (OfflineMapSnippetData) baseSnippet.getData();
                    boolean belongsToOoi = mapSnippet != null && mapSnippet.belongsToOoi();
                    // Only owned maps with a related object count; unowned maps contribute no ids.
                    if ( belongsToOoi && mapSnippet.getOfflineMap() != null && mapSnippet.getOfflineMap().getRelatedObject() != null ) {
                        // exists and is downloaded?
                        boolean downloaded = OfflineMapsLiveData.isDownloaded( oax.getContext(), mapSnippet.getOfflineMap().getRelatedObject().getId() );
                        // Both checks must pass: a related object whose map is not downloaded, or
                        // one of another type, is left out.
                        if ( downloaded && mapSnippet.getOfflineMap().getRelatedObject().getType() == mOoiType ) {
                            ids.add( mapSnippet.getOfflineMap().getRelatedObject().getId() );
                        }
                    }
                }
            }

            // Loading is asynchronous, so the listener is answered from buildOoiPager once the SDK
            // delivers the snippets.
            oax.contents().loadOoiSnippets( ids, cachingOptions ).async( snippets -> buildOoiPager( oax, startIndex, count, listener, snippets) );
        } else {
            // Ids are taken from the filtered list in its order, and the data provider later picks
            // snippets out of that same captured list, so it must not change afterwards.
            Pager.IdProvider idProvider = Pager.createIdProvider( CollectionUtils.asIdList( filtered ) );
            Pager.DataProvider<OoiSnippet> dataProvider = ids -> blockSelectSnippetsByIdOrdered( oax, filtered, ids );
            Pager<OoiSnippet> offlineMapSnippetPager = new Pager<OoiSnippet>( startIndex, count, startIndex, startIndex, dataProvider, idProvider );

            listener.onResult( offlineMapSnippetPager );
        }
    }

    public final void buildOoiPager( OAX oax, int startIndex, int count, ResultListener<Pager<OoiSnippet>> listener, List<OoiSnippet> snippets )
    {
        List<OoiSnippet> filtered = new ArrayList<>();
        // A null result from the load gives an empty pager instead of failing.
        if ( snippets != null ) {
            // Tour mode drops every snippet that is not a TourSnippet; for other types the loaded
            // list is kept whole.
            if ( this.mOoiType == OoiType.TOUR ) {
                // filter based on PlannedOnly == "plan" Label
                for ( OoiSnippet snippet : snippets ) {
                    if ( !(snippet instanceof TourSnippet) ) {
                        continue;
                    }

                    if ( mPlannedOnly && ((TourSnippet) snippet).hasLabel( Label.PLAN ) ) {
                        filtered.add( snippet );
                    } else if ( !mPlannedOnly && !((TourSnippet) snippet).hasLabel( Label.PLAN ) ) {
                        filtered.add( snippet );
                    }
                }
            } else {
                filtered.addAll( snippets );
            }
        }

        Pager.IdProvider idProvider = Pager.createIdProvider( CollectionUtils.asIdList( filtered ) );
        // The captured filtered list backs every page, matched against the ids the pager asks for.
        Pager.DataProvider<OoiSnippet> dataProvider = ids -> blockSelectSnippetsById( oax, filtered, ids );
        Pager<OoiSnippet> ooiPager = new Pager<OoiSnippet>( startIndex, count, startIndex, startIndex, dataProvider, idProvider );
        listener.onResult( ooiPager );
    }

    public boolean isIncludeOwned()
    {
        return mIncludeOwned;
    }

    public boolean isIncludeUnowned()
    {
        return mIncludeUnowned;
    }

    /**
     * Ignores its argument and wraps an empty list; it is the data provider of the fallback pager.
     */
    public static BaseRequest emptyRequest( final List baseRequestParams )
    {
        final List<? extends Identifiable> result = new ArrayList<>();
        return new ResultRequest<>( result );
    }

    /**
     * Ignores both arguments and wraps an empty id list; it is the id provider of the fallback
     * pager.
     */
    public static BaseRequest emptyIdListRequest( int c, int limit )
    {
        final List<String> ids = new ArrayList<>();
        final IdListResponse idListResponse = IdListResponse.Simple.create( ids );
        return new ResultRequest<>( idListResponse );
    }

    // Returns the snippets whose ids are listed, in the order of the ids
    public static List<OoiSnippet> selectSnippetsByIdOrdered( List<String> ids, List<OoiSnippet> snippetList )
    {
        // Output follows ids, not snippetList: ids [b, a] over snippets [a, b] give [b, a]. An
        // unmatched id is skipped, and a repeated id repeats its snippet. Each id scans the list
        // until its first match.
        List<OoiSnippet> selectedSnippets = new ArrayList<>();
        for ( String id : ids ) {
            for ( OoiSnippet snippet : snippetList ) {
                if ( snippet.getId().equals( id ) ) {
                    selectedSnippets.add( snippet );
                    break;
                }
            }
        }

        return selectedSnippets;
    }

    public static BaseRequest blockSelectSnippetsByIdOrdered( OAX oax, List<OoiSnippet> snippetList, List<String> ids )
    {
        // Wraps the selection in a BaseRequest through the SDK's block utility so a pager data
        // provider can return it.
        return oax.util().block( () -> selectSnippetsByIdOrdered(  ids, snippetList ));
    }

    public static List<OoiSnippet> selectSnippetsById( List<String> ids, List<OoiSnippet> snippetList )
    {
        // Same matching as selectSnippetsByIdOrdered: results follow the order of ids, one first
        // match per id, and unmatched ids are skipped.
        List<OoiSnippet> selectedSnippets = new ArrayList<>();
        for ( String id : ids ) {
            for ( OoiSnippet snippet : snippetList ) {
                if ( snippet.getId().equals( id ) ) {
                    selectedSnippets.add( snippet );
                    break;
                }
            }
        }

        return selectedSnippets;
    }

    public static BaseRequest blockSelectSnippetsById( OAX oax, List<OoiSnippet> snippetList, List<String> ids )
    {
        // Data provider for the resolved object pager built in buildOoiPager.
        return oax.util().block( () -> selectSnippetsById(  ids, snippetList ));
    }

    public static final Creator<OfflineMapsDataSource> CREATOR = new Creator<OfflineMapsDataSource>()
    {
        @Override
        public OfflineMapsDataSource createFromParcel( Parcel in )
        {
            // skip ordinal
            in.readInt();
            // The ordinal written first by DataSource2.writeToParcel is consumed above, so the
            // constructor reads from the count field on.
            return new OfflineMapsDataSource( in );
        }

        @Override
        public OfflineMapsDataSource[] newArray( int size )
        {
            return new OfflineMapsDataSource[size];
        }
    };

    public OfflineMapsDataSource( Parcel in )
    {
        super( in );

        // These five reads must follow the order writeToParcel writes them in, after the base
        // fields.
        mIncludeOwned = in.readByte() != 0;
        mIncludeUnowned = in.readByte() != 0;
        mResolveRelated = in.readByte() != 0;
        mOoiType = OoiType.from( in.readString() );
        mPlannedOnly = in.readByte() != 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        super.writeToParcel( dest, flags );
        dest.writeByte( (byte) ( mIncludeOwned ? 1 : 0 ) );
        dest.writeByte( (byte) ( mIncludeUnowned ? 1 : 0 ) );
        dest.writeByte( (byte) ( mResolveRelated ? 1 : 0 ) );
        // The type travels as its raw string, or null when no type is set.
        dest.writeString( mOoiType != null ? mOoiType.mRawValue : null );
        dest.writeByte( (byte) ( mPlannedOnly ? 1 : 0 ) );
    }

}
