/*
 * Static helpers that keep Mapbox offline regions in step with the app's OfflineMap records, whose
 * JSON sits in each region's metadata under "offline_map". Region listings from OfflineManager
 * arrive in ListRegionsCallback subclasses. These parse metadata with readRegionMetadata, pick the
 * regions to drop and hand them to deleteRegions, where each successful Mapbox delete also removes
 * this device from the matching OfflineMap. migrateIfNeeded chains the legacy-format migration in
 * MigrateRegionsCallback with refreshOfflineMaps, whose RasterMapChangeCheck deletes regions with
 * changed sources, and guards the chain with the static migrationRunning flag.
 */
package com.zendelix.showcase.offline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.zendelix.gozo.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.TimestampUtils;
import com.zendelix.sdk.utils.parcelable.stubs.BoundingBoxWrapper;

import app.geo.MapBounds;
import app.map2.LocationFix;
import app.map2.MapConfig;
import app.map2.MapLayerPreferences;
import app.offline.DownloadStateListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

public class FilterPanelFragment
{
	/**
	 * Set by migrateIfNeeded and cleared only in onMigrationFinished, so it stays true until the
	 * whole migrate-then-refresh chain has called its final listener.
	 */
	public static boolean migrationRunning;

	/**
	 * Thin entry point used by the listing callbacks; the deletion itself, including waiting on a
	 * running SaveOfflineService, happens in deleteRegions.
	 */
	public static void scheduleDeletion( Context context, final List<Pair<OfflineRegion, String>> deleteRegions )
	{
		deleteRegions( context, deleteRegions );
	}

	/**
	 * Delegates to resolveRegionState; MigrateRegionsCallback calls this for every region it
	 * lists.
	 */
	public static Pair<RegionSyncState, OfflineMap> getRegionState( Context context, LocationFix locationFix, OfflineRegion offlineRegion )
	{
		return resolveRegionState( context, locationFix, offlineRegion );
	}

	/**
	 * A region counts as complete when Mapbox reports it complete or when at least 99.5% of its
	 * required resources are present: 995 of 1000 gives 0.995 and passes, 994 of 1000 does not.
	 * The cast to double keeps the ratio from truncating under integer division.
	 */
	public static boolean isRegionComplete( final OfflineRegionStatus status )
	{
		if ( status.isComplete() )
		{
			return true;
		}

		return ( double ) status.getCompletedResourceCount() / status.getRequiredResourceCount() >= 0.995;
	}

	/**
	 * Refresh offline maps data and clear map data when maps are deleted
	 */
	public static void refreshOfflineMaps( Context context, LocationFix locationFix, int oldRouteCount, int newRouteCount,
	                                       ResultListener<Void> listener )
	{
		OAX oax = new OAX( context );

		// A changed route count clears the stored layer selection. When no routes remain and
		// neither the destination_app nor the dms flag is set, the cache is cleared, regions whose
		// map config is gone or not offline-available are deleted, and the listener is called
		// without checking raster maps.
		if ( oldRouteCount != newRouteCount )
		{
			final MapLayerPreferences mapLayerPreferences = MapLayerPreferences.obtain( context );
			mapLayerPreferences.clearSelection();

			final boolean isDestinationApp = context.getResources().getBoolean( R.bool.destination_app__enabled ) ||
			                                 context.getResources().getBoolean( R.bool.dms__enabled );
			if ( newRouteCount <= 0 && !isDestinationApp )
			{
				// Clean up the cache
				oax.clearCache();

				// Prune regions for not existing or not supported maps
				deleteStaleRegions( context, locationFix, true, null );

				listener.onResult( null );
				return;
			}
		}

		// Reached when the count did not change or routes remain. With zero or fewer routes in a
		// non-destination app the listener finishes at once, so old 0 and new 0 skip the raster
		// check entirely.
		final boolean isDestinationApp = context.getResources().getBoolean( R.bool.destination_app__enabled ) ||
		                                 context.getResources().getBoolean( R.bool.dms__enabled );
		if ( newRouteCount <= 0 && !isDestinationApp )
		{
			listener.onResult( null );
			return;
		}

		// Handed to RasterMapChangeCheck only to log how long the check took.
		final long now = System.currentTimeMillis();

		// Check raster maps for changes
		OfflineManager.getInstance( context ).listOfflineRegions( new RasterMapChangeCheck( listener, oax, context, locationFix, now ) );
	}

	/**
	 * Delete callback that ignores both outcomes.
	 */
	public static class NoOpDeleteCallback implements OfflineRegion.OfflineRegionDeleteCallback
	{
		@Override
		public void onError( String s )
		{
		}

		@Override
		public void onDelete()
		{
		}
	}

	/**
	 * Runs after a Mapbox region delete and removes this device's unique id from the OfflineMap
	 * whose id was stored in the region metadata; the repository record is updated, not removed.
	 */
	public static class DeviceRemovalCallback implements OfflineRegion.OfflineRegionDeleteCallback
	{
		public final OfflineMapsRepository offlineMaps;

		public final OAX api;

		public final String mapId;

		public DeviceRemovalCallback( Context context, String mapId )
		{
			this.api = new OAX( context );
			this.offlineMaps = RepositoryManager.instance( context ).getOfflineMaps();
			this.mapId = mapId;
		}

		@Override
		public void onDelete()
		{
			// Regions without a parsable offline_map are deleted with a null id, so there is no
			// record to update.
			if ( mapId == null )
			{
				return;
			}

			offlineMaps
				//
				.load( mapId )
				.async( this::removeDevice );
		}

		/**
		 * A failed Mapbox delete leaves the device listed on the OfflineMap.
		 */
		@Override
		public void onError( String s )
		{
		}

		public final void removeDevice( OfflineMap map )
		{
			if ( map == null )
			{
				return;
			}

			Set<String> devices = map.getDevices();
			// Set.remove returns false when the device was not listed, which skips the update; the
			// update's result is ignored.
			if ( devices.remove( api.util().uniqueDeviceId() ) )
			{
				offlineMaps
					//
					.update( map.newBuilder().devices( devices ).build() )
					.async( ( ResultListener ) null );
			}
		}
	}

	/**
	 * Treats an error while listing the regions like an empty list.
	 */
	public static abstract class ListRegionsCallback implements OfflineManager.ListOfflineRegionsCallback
	{
		@Override
		public void onError( String s )
		{
			// Every onList in this document checks for null, so a listing error ends like an empty
			// listing: the delete helpers return and the migration and raster callbacks call their
			// listener.
			onList( null );
		}
	}

	/**
	 * Deletes the offline regions with the given IDs.
	 */
	public static void deleteRegionsById( Context context, List<String> regionList )
	{
		// With checkDownloadState false, every listed region whose id is in regionList is deleted,
		// whether or not its map is still available.
		deleteStaleRegions( context, null, false, regionList );
	}

	/**
	 * With regionIds null every region is a candidate, otherwise only those whose Mapbox id as a
	 * decimal string is in the list. With checkDownloadState true a candidate is kept only if
	 * locationFix is non-null, its metadata holds an offline_map with a map config, and that
	 * config resolves and is offline-available. Every other candidate is deleted, including
	 * regions with unreadable metadata.
	 */
	public static void deleteStaleRegions( Context context, final LocationFix locationFix, final boolean checkDownloadState,
	                                       final List<String> regionIds )
	{
		// An empty list means nothing to delete, unlike null, which means all regions.
		if ( regionIds != null && regionIds.isEmpty() )
		{
			return;
		}

		OfflineManager.getInstance( context ).listOfflineRegions( new ListRegionsCallback()
		{
			@Override
			public void onList( final OfflineRegion[] offlineRegions )
			{
				if ( offlineRegions == null || offlineRegions.length == 0 )
				{
					return;
				}

				// Parsing and filtering run inside an OAX request built by block and started with
				// async; its result is discarded.
				new OAX( context )
					//
					.util()
					//
					.block( () -> processRegions( offlineRegions, regionIds, checkDownloadState, locationFix, context ) )
					.async( ( ResultListener ) null );
			}

			private void processRegions( OfflineRegion[] offlineRegions, List<String> regionIds, boolean checkDownloadState, LocationFix locationFix,
			                             Context context )
			{
				final List<Pair<OfflineRegion, String>> regionsToBeDeleted = new ArrayList<>();

				for ( OfflineRegion offlineRegion : offlineRegions )
				{
					// Ids are compared as strings, so region 42 matches the entry "42".
					String rId = Long.toString( offlineRegion.getId() );
					if ( regionIds != null && !regionIds.contains( rId ) )
					{
						continue;
					}

					final JsonNode json = readRegionMetadata( offlineRegion );
					// path never returns null, so offlineMapNode is null only when the metadata
					// could not be read; a missing or non-object node also yields no OfflineMap.
					final JsonNode offlineMapNode = json == null ? null : json.path( "offline_map" );

					OfflineMap offlineMap = ( offlineMapNode == null || !offlineMapNode.isObject() ) ? null : ObjectMappers.getSharedValidatingMapper().convertValue( offlineMapNode,
					                                                                                                               OfflineMap.class );

					if ( checkDownloadState )
					{
						if ( locationFix != null && offlineMap != null && offlineMap.getMapConfig() != null )
						{
							MapConfig mapConfig = locationFix.findMapConfig( context,
							                                                                                       offlineMap.getMapConfig()
								                                                                                       .getName(),
							                                                                                       offlineMap.getMapConfig()
								                                                                                       .getStyle() );

							if ( mapConfig != null && mapConfig.isOfflineAvailable() )
							{
								continue;
							}
						}
					}

					// The second element is the OfflineMap id later used by DeviceRemovalCallback,
					// or null when the region carries no valid offline_map.
					regionsToBeDeleted
						.add( new Pair<>( offlineRegion, offlineMap == null ? null : offlineMap.getId() ) );
				}
				// Called even when nothing was collected; deleteRegions then deletes nothing,
				// though it still starts SaveOfflineService if that service is running.
				scheduleDeletion( context, regionsToBeDeleted );
			}
		} );
	}

	/**
	 * Forwards only the first download state event.
	 */
	public static abstract class SingleShotListener extends DownloadStateListener
	{
		/**
		 * Set on the first event so that later broadcasts are ignored; the anonymous subclass in
		 * deleteRegions also unregisters itself at that point.
		 */
		public boolean handled = false;

		public abstract void onOfflineEvent( DownloadState downloadState );

		@Override
		public void onDownloadCancel( DownloadState downloadState )
		{
			notifyOnce( downloadState );
		}

		@Override
		public void onDownloadProgress( DownloadState downloadState )
		{
			notifyOnce( downloadState );
		}

		@Override
		public void onDownloadSuccess( DownloadState downloadState )
		{
			notifyOnce( downloadState );
		}

		@Override
		public void onDownloadFailed( DownloadState downloadState )
		{
			notifyOnce( downloadState );
		}

		/**
		 * All four download callbacks funnel here, so whichever event arrives first, even a cancel
		 * or failure, triggers onOfflineEvent once per instance.
		 */
		public void notifyOnce( DownloadState downloadState )
		{
			if ( !handled )
			{
				handled = true;
				onOfflineEvent( downloadState );
			}
		}
	}

	/**
	 * When SaveOfflineService is running, deletion waits for one download-state broadcast to learn
	 * which region the service is working on. That region is cancelled through the service and the
	 * rest are deleted directly. Without the service, every region is deleted at once, each with a
	 * DeviceRemovalCallback carrying the pair's OfflineMap id.
	 */
	public static void deleteRegions( Context context, List<Pair<OfflineRegion, String>> regionsToBeDeleted )
	{
		if ( SaveOfflineService.isRunning() )
		{
			SingleShotListener singleShotListener = new SingleShotListener()
			{
				@Override
				public void onOfflineEvent( DownloadState downloadState )
				{
					// Unregistering first stops further broadcasts from reaching this instance
					// after it has acted.
					LocalBroadcastManager.getInstance( context ).unregisterReceiver( this );
					// With no state, -1 is used for the comparison, so only a region whose id is
					// -1 would be cancelled instead of deleted.
					long regionId = downloadState != null ? downloadState.getRegionId() : -1;
					for ( Pair<OfflineRegion, String> regionPair : regionsToBeDeleted )
					{
						OfflineRegion offlineRegion = regionPair.getFirst();
						if ( regionId == offlineRegion.getId() )
						{
							// The region in progress is not deleted here; instead the service is
							// asked to cancel it, with cancel_if_matching set and its id passed in
							// region_ids.
							Intent cancelIntent = new Intent( context, SaveOfflineService.class );
							cancelIntent.putExtra( "cancel_if_matching", true );
							cancelIntent.putExtra( "region_ids", new long[]{offlineRegion.getId()} );
							context.startService( cancelIntent );
						}

						else
						{
							offlineRegion.delete( new DeviceRemovalCallback( context, regionPair.getSecond() ) );
						}
					}
				}
			};
			// The receiver is registered before the service is started, so the progress broadcast
			// requested below cannot arrive before a listener exists.
			LocalBroadcastManager.getInstance( context ).registerReceiver( singleShotListener, DownloadStateListener.createFilter() );
			final Intent serviceIntent = new Intent( context, SaveOfflineService.class );
			// broadcast_progress asks the running service to emit a state event, which the
			// single-shot listener above consumes.
			serviceIntent.putExtra( "broadcast_progress", true );
			context.startService( serviceIntent );
		}
		else
		{
			for ( Pair<OfflineRegion, String> regionStringPair : regionsToBeDeleted )
			{
				OfflineRegion offlineRegion = regionStringPair.getFirst();
				offlineRegion.delete( new DeviceRemovalCallback( context, regionStringPair.getSecond() ) );
			}
		}
	}

	/**
	 * Deletes the offline regions of an OfflineMap.
	 */
	public static void deleteRegionsForMap( Context context, final OfflineMap offlineToDelete )
	{
		// A null map leaves all regions untouched.
		if ( offlineToDelete == null )
		{
			return;
		}

		OfflineManager.getInstance( context ).listOfflineRegions( new ListRegionsCallback()
		{
			@Override
			public void onList( final OfflineRegion[] offlineRegions )
			{
				if ( offlineRegions == null || offlineRegions.length == 0 )
				{
					return;
				}

				new OAX( context )
					//
					.util()
					//
					.block( () -> collectRegionsForMap( offlineRegions, offlineToDelete, context ) )
					.async( ( ResultListener ) null );
			}

			private void collectRegionsForMap( OfflineRegion[] offlineRegions, OfflineMap offlineToDelete, Context context )
			{
				final List<Pair<OfflineRegion, String>> deletables = new ArrayList<>();

				for ( OfflineRegion offlineRegion : offlineRegions )
				{
					JsonNode json = readRegionMetadata( offlineRegion );

					JsonNode offlineMapNode = json == null ? null : json.path( "offline_map" );
					OfflineMap offlineMap = ( offlineMapNode == null || !offlineMapNode.isObject() ) ? null : ObjectMappers.getSharedValidatingMapper().convertValue( offlineMapNode,
					                                                                                                               OfflineMap.class );
					// Regions are matched on OfflineMap id only, so every region created for that
					// map is removed, whatever its map config.
					if ( offlineMap != null && offlineMap.getId().equals( offlineToDelete.getId() ) )
					{
						deletables.add( new Pair<>( offlineRegion, offlineMap.getId() ) );
					}
				}

				scheduleDeletion( context, deletables );
			}
		} );
	}

	/**
	 * Migrates offline regions in the old format and then refreshes the offline maps.
	 * <p>
	 * Does nothing while a migration is already running.
	 */
	public static void migrateIfNeeded( Context context,
	                                   LocationFix locationFix,
	                                   int oldRouteCount, int newRouteCount,
	                                   ResultListener<Void> listener )
	{
		// A second call during a run returns without calling its own listener, so only the first
		// caller is notified.
		if ( migrationRunning )
		{
			return;
		}
		migrationRunning = true;

		// Order: startMigration completes, then refreshOfflineMaps runs, then onMigrationFinished
		// clears the flag and calls the caller's listener. If any step never calls its listener,
		// the flag stays set and later calls are ignored.
		startMigration( context, locationFix,
		                ( Void unused ) ->
			                refreshAfterMigration( context, locationFix, oldRouteCount, newRouteCount, listener, unused ) );
	}

	public static void refreshAfterMigration( Context context,
	                                           LocationFix locationFix,
	                                           int oldRouteCount, int newRouteCount,
	                                           ResultListener<Void> listener,
	                                           Void unused )
	{
		refreshOfflineMaps( context, locationFix, oldRouteCount, newRouteCount,
		                    ( Void unused1 ) -> onMigrationFinished( listener, unused1 ) );
	}

	/**
	 * The only place migrationRunning is cleared.
	 */
	public static void onMigrationFinished( ResultListener<Void> listener, Void unused2 )
	{
		migrationRunning = false;
		listener.onResult( null );
	}

	/**
	 * The start time is used only for the duration log written when migration completes.
	 */
	public static void startMigration( Context context, LocationFix locationFix, ResultListener<Void> listener )
	{
		final long start = System.currentTimeMillis();
		OAX oax = new OAX( context );

		// Migrate region data
		OfflineManager.getInstance( context )
			.listOfflineRegions( new MigrateRegionsCallback( listener, oax, context, locationFix, start ) );
	}

	/**
	 * Returns the region metadata as a JSON tree, or null when the region has no metadata or the
	 * bytes fail to parse; a parse error is only printed.
	 */
	public static JsonNode readRegionMetadata( OfflineRegion offlineRegion )
	{
		byte[] metadata = offlineRegion.getMetadata();
		if ( metadata == null )
		{
			return null;
		}

		JsonNode json = null;

		try
		{
			json = ObjectMappers.getSharedMapper().readTree( metadata );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * An absent offline_map means the legacy format: if the legacy base_map_identifier and
	 * base_map_variant_identifier resolve to a map config, a new OfflineMap is built with this
	 * device added and returned as NEW, otherwise INVALID. A present offline_map is UP_TO_DATE
	 * when its config still resolves, INVALID with the map when it does not, and INVALID without a
	 * map when it has no config or cannot be converted. locationFix is dereferenced on both paths,
	 * so it must be non-null once metadata parses.
	 */
	public static Pair<RegionSyncState, OfflineMap> resolveRegionState( Context context, LocationFix locationFix, OfflineRegion offlineRegion )
	{
		JsonNode json = readRegionMetadata( offlineRegion );
		if ( json == null )
		{
			return new Pair<>(
				RegionSyncState.INVALID, null );
		}

		final JsonNode offlineMapNode = json.path( "offline_map" );
		// isMissingNode is true only when the key is absent; an explicit JSON null or any other
		// value takes the conversion path below.
		if ( json.path( "offline_map" ).isMissingNode() )
		{
			// If no valid offline map is found, we have to be in some old format.
			// Migrate the region to the new one.
			MapConfig mapConfig = locationFix
				//
				.findMapConfig( context,
				    json.path( "base_map_identifier" ).textValue(),
				    BaseMapStyle.Name.from( json.path( "base_map_variant_identifier" ).textValue() ) );

			if ( mapConfig == null )
			{
				return new Pair<>(
					RegionSyncState.INVALID, null );
			}

			OfflineMapsRepository offlineMaps
				= RepositoryManager.instance( context ).getOfflineMaps();

			// textValue returns null for absent or non-text fields, so a null ooiId means no
			// related object is attached.
			String title = json.path( "title" ).textValue();
			String ooiId = json.path( "ooi_id" ).textValue();
			// The bounding box comes from the existing region definition, a null maxZoom keeps the
			// config's max zoom, and the download is marked full-size.
			Bundle regionMetadata = buildRegionMetadata( mapConfig,
			                                             title,
			                                             MapBounds.toBoundingBox( offlineRegion.getDefinition().getBounds() ),
			                                             null,
			                                             ooiId != null ? RelatedOoi
				                                             .builder()
				                                             .id( ooiId )
				                                             .type( OoiType.OTHER )
				                                             .build() : null,
			                                             true );

			// The returned item is later passed to the repository's create by
			// MigrateRegionsCallback.
			final OfflineMap newOfflineMap = offlineMaps.newItem( regionMetadata );
			final Set<String> devices = newOfflineMap.getDevices();
			// This device's id is added so that DeviceRemovalCallback can remove it again when the
			// region is deleted.
			devices.add( ( new OAX( context ).util().uniqueDeviceId() ) );

			return new Pair<>( RegionSyncState.NEW, newOfflineMap.newBuilder().devices( devices ).build() );
		}

		OfflineMap offlineMap = ObjectMappers.getSharedValidatingMapper().convertValue( offlineMapNode, OfflineMap.class );
		if ( offlineMap != null )
		{
			if ( offlineMap.getMapConfig() == null )
			{
				return new Pair<>(
					RegionSyncState.INVALID, null );

			}

			MapConfig base = locationFix
				//
				.findMapConfig( context, offlineMap.getMapConfig().getName(), offlineMap.getMapConfig().getStyle() );
			// A map returned with INVALID still leads MigrateRegionsCallback to delete the region,
			// since it decides on the state alone.
			if ( base == null )
			{
				return new Pair<>( RegionSyncState.INVALID, offlineMap );
			}

			return new Pair<>( RegionSyncState.UP_TO_DATE, offlineMap );
		}

		return new Pair<>( RegionSyncState.INVALID, null );
	}

	/**
	 * Builds the Bundle that describes a region for OfflineMapsRepository.newItem. Optional keys
	 * are written only when present: style_name when the config has a style, overlay_names for a
	 * non-empty overlay list, related_object when relatedOoi is given. A null maxZoom with a
	 * config max of 16 stores 16, while maxZoom 14 stores 14.
	 */
	public static Bundle buildRegionMetadata( MapConfig mapConfig, String title, BoundingBox boundingBox, Integer maxZoom,
	                                          RelatedOoi relatedOoi, boolean fullsizeDownload )
	{
		final Bundle metadata = new Bundle();
		metadata.putString( "title", title );
		metadata.putSerializable( "map_type",
		                          ( mapConfig.getBaseMap().getMapType() ) );
		metadata.putString( "map_name", mapConfig.getBaseMap().getName() );
		metadata.putInt( "min_zoom", mapConfig.getMinZoom() );
		metadata.putInt( "max_zoom", ( maxZoom != null ) ? maxZoom : mapConfig.getMaxZoom() );
		List<BaseMap.Source> baseSources = mapConfig.getBaseMap().getSources();
		// Raw source values are copied in config order, so the array lines up index for index with
		// getSources.
		String[] sources = new String[baseSources.size()];
		for ( int i = 0; i < baseSources.size(); i++ )
		{
			BaseMap.Source source = baseSources.get( i );
			sources[i] = source.mRawValue;
		}
		metadata.putStringArray( "sources", sources );
		if ( mapConfig.getStyle() != null )
		{
			metadata.putSerializable( "style_name", mapConfig.getStyle().getStyleName() );
		}

		final List<BaseMapOverlay> overlays = mapConfig.getOverlays();
		if ( overlays != null && !overlays.isEmpty() )
		{
			String[] overlayNames = new String[overlays.size()];
			for ( int i = 0; i < overlays.size(); i++ )
			{
				overlayNames[i] = overlays.get( i ).getOverlayName().mRawValue;
			}

			metadata.putStringArray( "overlay_names", overlayNames );
		}

		// The list holds exactly the one box passed in, wrapped so the Bundle can parcel it.
		final ArrayList<BoundingBoxWrapper> bounds = new ArrayList<>();
		bounds.add( new BoundingBoxWrapper( boundingBox ) );
		metadata.putParcelableArrayList( "bounding_boxes", bounds );

		if ( relatedOoi != null )
		{
			BundleUtils.put( metadata, "related_object", relatedOoi );
		}
		metadata.putBoolean( "is_fullsize_download", fullsizeDownload );

		return metadata;
	}

	/**
	 * Replaces the target snippets by the updated snippets with the same id and returns a new list.
	 * Updated offline map snippets are taken without their local offline map id.
	 */
	public static List<OoiSnippet> mergeOfflineSnippets( List<OoiSnippet> target, List<OoiSnippet> updated )
	{
		// Keyed by snippet id; if updated holds the same id twice, the later entry wins.
		Map<String, OoiSnippet> updateMap = new HashMap<>();
		for ( OoiSnippet snippet : updated )
		{
			// Only OTHER snippets whose data has type OFFLINE_MAP are rewritten: their local
			// offline map id is cleared and their meta timestamp gets a fresh lastModifiedAt.
			if ( snippet.getType() == OoiType.OTHER &&
			     ( ( ( OtherSnippet ) snippet ).getData() != null ) &&
			     ( ( OtherSnippet ) snippet ).getData().getType() == OtherSnippetData.Type.OFFLINE_MAP )
			{
				OtherSnippet otherSnippet = ( OtherSnippet ) snippet;
				OfflineMapSnippetData offlineMapSnippetData = ( OfflineMapSnippetData ) otherSnippet.getData();

				// Starting from the existing builders keeps the snippet's other meta and timestamp
				// fields; a missing meta or timestamp starts empty.
				Meta.Builder metaBuilder = Meta.builder();
				if ( otherSnippet.getMeta() != null )
				{
					metaBuilder = otherSnippet.getMeta().newBuilder();
				}
				Timestamp.Builder timestampBuilder = Timestamp.builder();
				if ( otherSnippet.getMeta() != null && otherSnippet.getMeta().getTimestamp() != null )
				{
					timestampBuilder = otherSnippet.getMeta().getTimestamp().newBuilder();
				}

				OfflineMapSnippetData newData = offlineMapSnippetData.newBuilder().localOfflineMapId( null ).build();
				final OtherSnippet newMapSnippet = otherSnippet
					.newBuilder()
					.data( newData )
					.meta( metaBuilder
						       .timestamp( timestampBuilder
							                   .lastModifiedAt( TimestampUtils.iso8601Timestamp() )
							                   .build() )
						       .build() )
					.build();
				updateMap.put( newMapSnippet.getId(), newMapSnippet );
			}
			else
			{
				updateMap.put( snippet.getId(), snippet );
			}
		}

		// Order and length follow target, and updated snippets whose id is not in target are
		// dropped: target [a, b] with updated [b2 carrying id b, c] gives [a, b2].
		List<OoiSnippet> result = new ArrayList<>();
		for ( OoiSnippet snippet : target )
		{
			OoiSnippet replacement = updateMap.get( snippet.getId() );
			result.add( replacement != null ? replacement : snippet );
		}

		return result;
	}

	/**
	 * Result of resolveRegionState: NEW carries a freshly built OfflineMap for a legacy region,
	 * INVALID marks a region for deletion, and the migration leaves UP_TO_DATE regions alone.
	 */
	public enum RegionSyncState
	{
		NEW,
		INVALID,
		UP_TO_DATE
	}
}
