/*
 * Migrates Mapbox offline regions to metadata holding offline_map, sources and sources_regex.
 * onList classifies regions inside an OAX request through FilterPanelFragment.getRegionState.
 * migrateRegions then deletes INVALID regions; for legacy ones it creates the OfflineMap in the
 * repository, resolves its map config, builds new metadata and writes it into the region. An
 * AtomicInteger shared with MigrationDeleteCallback and MigrationUpdateCallback counts outstanding
 * regions, and the path that brings it to zero calls the listener and logs the time since start.
 */
package com.zendelix.showcase.offline;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;

import app.map2.LocationFix;
import app.map2.MapConfig;
import app.ui.fragments.Logger2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;

public class MigrateRegionsCallback extends FilterPanelFragment.ListRegionsCallback
{
	public final ResultListener listener;

	public final OAX oax;

	public final Context context;

	public final LocationFix locationFix;

	/**
	 * Time at which startMigration began, used only for the duration log.
	 */
	public final long start;

	public MigrateRegionsCallback( ResultListener listener, OAX oax, Context context, LocationFix locationFix, long start )
	{
		this.listener = listener;
		this.oax = oax;
		this.context = context;
		this.locationFix = locationFix;
		this.start = start;
	}

	@Override
	public void onList( final OfflineRegion[] offlineRegions )
	{
		// Null comes from a listing error through ListRegionsCallback; both null and empty
		// listings finish immediately.
		if ( offlineRegions == null || offlineRegions.length == 0 )
		{
			listener.onResult( null );
			return;
		}

		oax.util()
			//
			.block( () -> collectRegionMaps( offlineRegions, context, locationFix ) )
			.async( ( ol ) -> migrateRegions( listener, start, context, locationFix, oax, ol ) );
	}

	/**
	 * Maps each region that needs work to its action: a non-null OfflineMap means rewrite the
	 * region's metadata from that map, null means delete it. LinkedHashMap keeps listing order.
	 * UP_TO_DATE regions are left out, and INVALID regions get null even when getRegionState
	 * returned a map with them.
	 */
	public static Map<OfflineRegion, OfflineMap> collectRegionMaps( OfflineRegion[] offlineRegions, Context context, LocationFix locationFix )
	{
		// Assemble a map of all regions to delete and to re-create
		Map<OfflineRegion, OfflineMap> recreateRegions = new LinkedHashMap<>();
		for ( OfflineRegion offlineRegion : offlineRegions )
		{
			final Pair<FilterPanelFragment.RegionSyncState, OfflineMap> regionState = FilterPanelFragment.getRegionState( context, locationFix, offlineRegion );
			if ( regionState.getFirst() == FilterPanelFragment.RegionSyncState.NEW &&
			     regionState.getSecond() != null )
			{
				// No valid offline map found, we need to migrate
				recreateRegions.put( offlineRegion, regionState.getSecond() );
			}
			else if ( regionState.getFirst() == FilterPanelFragment.RegionSyncState.INVALID )
			{
				// We need to delete this one
				recreateRegions.put( offlineRegion, null );
			}

			// All other regions leave untouched
		}
		return recreateRegions;
	}

	/**
	 * Starts one asynchronous job per entry. Three entries set the counter to 3, each entry
	 * decrements it once when its path ends, and only the third decrement reaches 0 and calls the
	 * listener. An empty map calls the listener directly, since no decrement would ever reach 0.
	 */
	public final void migrateRegions( ResultListener listener, long start, Context context,
	                             LocationFix locationFix, OAX oax, Map<OfflineRegion, OfflineMap> recreateRegions )
	{
		if ( recreateRegions.isEmpty() )
		{
			// Nothing to do
			listener.onResult( null );
			Logger2.log( FilterPanelFragment.class.getName(), "Migrating offline regions took " + ( System.currentTimeMillis() - start ) );
		}
		else
		{
			OfflineMapsRepository offlineMaps = RepositoryManager.instance( context ).getOfflineMaps();

			// Migrate them asynchronously
			final AtomicInteger counter = new AtomicInteger( recreateRegions.size() );
			final Iterator<Map.Entry<OfflineRegion, OfflineMap>> iterator = recreateRegions.entrySet().iterator();
			while ( iterator.hasNext() )
			{
				final Map.Entry<OfflineRegion, OfflineMap> next = iterator.next();
				final OfflineMap offlineMap = next.getValue();

				if ( offlineMap == null )
				{
					// Delete the invalid region
					final OfflineRegion offlineRegion = next.getKey();
					offlineRegion.delete( new MigrationDeleteCallback( this, counter, listener, start ) );
				}
				else
				{
					// Create the offline map for the old region, then store it in the region metadata
					final BaseRequest<OfflineMap> request = offlineMaps.create( offlineMap );
					// A null request counts as a finished entry so that the counter can still
					// reach zero.
					if ( request != null )
					{
						request.async( createdOfflineMap -> migrateRegion( counter, listener, start, locationFix, context, oax, next, offlineMaps, createdOfflineMap ) );
					}
					else
					{
						if ( counter.decrementAndGet() == 0 )
						{
							listener.onResult( null );
							Logger2.log( FilterPanelFragment.class.getName(), "Migrating offline regions took " + ( System.currentTimeMillis() - start ) );
						}
					}
				}
			}
		}
	}

	/**
	 * Continues a legacy region after the repository create has returned. A null result, a result
	 * without a map config, or a config that no longer resolves ends the entry; otherwise the
	 * metadata bytes are built inside an OAX request and written by updateRegionMetadata.
	 */
	public final void migrateRegion( AtomicInteger counter, ResultListener listener, long start, LocationFix locationFix, Context context, OAX oax, Map.Entry<OfflineRegion, OfflineMap> next,
	                            OfflineMapsRepository offlineMaps, OfflineMap offlineMap )
	{
		if ( offlineMap == null || offlineMap.getMapConfig() == null )
		{
			if ( counter.decrementAndGet() == 0 )
			{
				listener.onResult( null );
				Logger2.log( FilterPanelFragment.class.getName(), "Migrating offline regions took " + ( System.currentTimeMillis() - start ) );
			}
			return;
		}

		MapConfig mapConfig = locationFix
			// if the current map config is not available, skip this region
			.findMapConfig( context,
			    offlineMap.getMapConfig().getName(),
			    offlineMap.getMapConfig().getStyle() );
		if ( mapConfig == null )
		{
			if ( counter.decrementAndGet() == 0 )
			{
				listener.onResult( null );
				Logger2.log( FilterPanelFragment.class.getName(), "Migrating offline regions took " + ( System.currentTimeMillis() - start ) );
			}
			return;
		}

		oax.util()
			//
			.block( () -> buildMigrationPayload( offlineMap, mapConfig ) )
			.async( ( regionMetadata ) -> updateRegionMetadata( counter, listener, start, next, offlineMaps, offlineMap, regionMetadata ) );
	}

	/**
	 * Serializes the three fields RasterMapChangeCheck later reads back: the OfflineMap, the
	 * config's full source list, and its royalty keys as sources_regex. Returns null when
	 * serialization fails.
	 */
	public static byte[] buildMigrationPayload( OfflineMap offlineMap, MapConfig mapConfig )
	{
		// Store additionally information which can later be used to detect any update of styles
		ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();

		ObjectNode data = mapper
			.createObjectNode()
			.putPOJO( "offline_map", offlineMap )
			.putPOJO( "sources", mapConfig.getAllSources() )
			.putPOJO( "sources_regex", mapConfig.getRoyaltyKeys() );
		byte[] metadata = null;

		try
		{
			metadata = mapper.writeValueAsBytes( data );
		}
		catch ( JsonProcessingException e )
		{
			e.printStackTrace();
		}
		return metadata;
	}

	/**
	 * A null payload ends the entry without touching the region; otherwise MigrationUpdateCallback
	 * decrements the counter once the Mapbox metadata write succeeds or fails.
	 */
	public final void updateRegionMetadata( AtomicInteger counter, ResultListener listener, long start, Map.Entry<OfflineRegion, OfflineMap> next,
	                                   OfflineMapsRepository offlineMaps, OfflineMap offlineMap, byte[] regionMetadata )
	{
		if ( regionMetadata == null )
		{
			if ( counter.decrementAndGet() == 0 )
			{
				listener.onResult( null );
				Logger2.log( FilterPanelFragment.class.getName(), "Migrating offline regions took " + ( System.currentTimeMillis() - start ) );
			}
			return;
		}

		final OfflineRegion offlineRegion = next.getKey();
		offlineRegion.updateMetadata( regionMetadata, new MigrationUpdateCallback( this, counter, listener, start, offlineMaps, offlineMap ) );
	}
}
