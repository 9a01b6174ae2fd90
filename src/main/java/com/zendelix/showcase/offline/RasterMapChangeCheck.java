/*
 * Finds regions whose stored sources or royalty keys no longer match the current map config.
 * onList runs findChangedRegions inside an OAX request. That method compares each migrated
 * region's sources and sources_regex metadata with the config found through LocationFix, and may
 * update the OfflineMap's source list. finishRasterCheck then deletes the changed regions by id,
 * posts a notification and calls the listener.
 */
package com.zendelix.showcase.offline;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.zendelix.gozo.R;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.project.map.BaseMap;

import app.map2.LocationFix;
import app.map2.MapConfig;
import app.ui.fragments.Logger2;

import com.zendelix.showcase.IntentFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RasterMapChangeCheck extends FilterPanelFragment.ListRegionsCallback
{
	public final ResultListener listener;

	public final OAX oax;

	public final Context context;

	public final LocationFix locationFix;

	/**
	 * Time at which refreshOfflineMaps started, used for the duration log.
	 */
	public final long now;

	public RasterMapChangeCheck( ResultListener listener, OAX oax, Context context, LocationFix locationFix, long now )
	{
		this.listener = listener;
		this.oax = oax;
		this.context = context;
		this.locationFix = locationFix;
		this.now = now;
	}

	/**
	 * The listener is called in every case and without waiting for the asynchronous deletions; the
	 * notification is posted only when at least one region changed.
	 */
	public static void finishRasterCheck( long now, Context context,
	                                       ResultListener listener,
	                                       List<String> changedRegionIds )
	{
		Logger2.log( "OfflineUtils", "Checking for changed raster maps took " + ( System.currentTimeMillis() - now ) );
		if ( !changedRegionIds.isEmpty() )
		{
			FilterPanelFragment.deleteRegionsById( context, changedRegionIds );

			// The same id serves as the notification id and the PendingIntent request code, so a
			// repeated alert replaces the earlier one and FLAG_UPDATE_CURRENT refreshes its
			// intent.
			final int notifyId = 1100;
			String channelId = context.getString( R.string.notification_channel_alerts_id );
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( context, channelId )
				.setSmallIcon( 2131231586 )
				.setContentTitle( context.getString( R.string.alert_offline_map_update_title ) )
				.setContentText( context.getString( R.string.alert_offline_map_update ) )
				.setStyle( new NotificationCompat.BigTextStyle()
					    .bigText( context.getString( R.string.alert_offline_map_update ) ) )
				.setContentIntent( PendingIntent
					    .getActivity( context, notifyId, IntentFactory.createOfflineMapsIntent( context )
						    .addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP ),
					                  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE ) )
				.setAutoCancel( true );
			NotificationManagerCompat.from( context )
				.notify( notifyId, notificationBuilder.build() );
		}

		listener.onResult( null );
	}

	/**
	 * Returns the Mapbox ids, as decimal strings, of regions to delete. Regions are skipped when
	 * their metadata is unreadable, lacks any of offline_map, sources or sources_regex, has no map
	 * config, or names a config that no longer resolves.
	 */
	public final List<String> findChangedRegions( Context context, OfflineRegion[] offlineRegions, LocationFix locationFix )
	{
		OfflineMapsRepository offlineMaps = RepositoryManager.instance( context ).getOfflineMaps();

		final List<String> changedRegionIds = new ArrayList<>();

		for ( OfflineRegion offlineRegion : offlineRegions )
		{
			final JsonNode json = FilterPanelFragment.readRegionMetadata( offlineRegion );
			if ( json == null )
			{
				continue;
			}

			final ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();

			final JsonNode offlineMapNode = json.path( "offline_map" );
			final JsonNode sourcesNode = json.path( "sources" );
			final JsonNode sourcesRegexNode = json.path( "sources_regex" );

			if ( !offlineMapNode.isObject() ||
			     !sourcesNode.isArray() ||
			     !sourcesRegexNode.isArray() )
			{
				// Ignore regions without sources metadata
				continue;
			}

			OfflineMap offlineMap = mapper.convertValue( offlineMapNode, OfflineMap.class );
			if ( offlineMap == null || offlineMap.getMapConfig() == null )
			{
				continue;
			}

			// Get sources from json
			Set<ObjectNode> rawSources = new HashSet<>();
			// Sets make the comparison ignore order and duplicates; non-object entries are
			// dropped.
			for ( JsonNode jsonNode : sourcesNode )
			{
				if ( jsonNode.isObject() )
				{
					rawSources.add( ( ObjectNode ) jsonNode );
				}
			}

			// Get sources_regex from json
			Set<String> rasterKeys = new HashSet<>();
			for ( JsonNode jsonNode : sourcesRegexNode )
			{
				if ( jsonNode.isTextual() )
				{
					// Replaces the text \\d+ with \d+ before the keys are compared with the
					// current royalty keys.
					rasterKeys.add( jsonNode.textValue()
						                .replace( "\\\\d+", "\\d+" ) );
				}
			}

			final MapConfig mapConfig = locationFix
				//
				.findMapConfig( context,
				    offlineMap.getMapConfig().getName(),
				    offlineMap.getMapConfig().getStyle() );
			if ( mapConfig != null )
			{
				// The current sources are converted to ObjectNodes so both sides compare as JSON
				// trees. Stored sources {A} against current {A, B} mark the region changed, and so
				// do matching sources with differing keys.
				final List<ObjectNode> base = ObjectMappers.getSharedMapper().convertValue( mapConfig.getAllSources(), new ObjectNodeListType( this ) );

				// A region counts as changed when its sources or its royalty keys
				// differ from the current config.
				if ( !rawSources.equals( new HashSet<>( base ) ) ||
				     !rasterKeys.equals( mapConfig.getRoyaltyKeys() ) )
				{
					changedRegionIds.add( Long.toString( offlineRegion.getId() ) );

					// For a changed region, the OfflineMap's own source list is also replaced from
					// the base map's raw values when the two sets differ; the update result is
					// ignored.
					Set<String> offlineMapSources = new HashSet<>();

					for ( BaseMap.Source source : mapConfig.getBaseMap().getSources() )
					{
						offlineMapSources.add( source.mRawValue );

					}
					if ( !offlineMapSources.equals( new HashSet<>( offlineMap.getMapConfig().getSources() ) ) )
					{
						BaseRequest<OfflineMap> updateRequest = offlineMaps
							//
							.update( offlineMap
								         .newBuilder()
								         .mapConfig( offlineMap.getMapConfig()
									                     .newBuilder()
									                     .sources( new ArrayList<>( offlineMapSources ) )
									                     .build() )
								         .build() );
						if ( updateRequest != null )
						{
							updateRequest.async( ( ResultListener ) null );
						}
					}
				}
			}
		}

		return changedRegionIds;
	}

	@Override
	public void onList( final OfflineRegion[] offlineRegions )
	{
		// Null or empty listings finish at once without a notification.
		if ( offlineRegions == null || offlineRegions.length == 0 )
		{
			listener.onResult( null );
			return;
		}

		oax.util()
			//
			.<List<String>>block( () -> findChangedRegions( context, offlineRegions, locationFix ) )
			.async( ( changedRegionIds ) -> finishRasterCheck( now, context, listener, changedRegionIds ) );
	}
}
