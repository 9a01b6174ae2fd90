/*
 * Counts down a legacy region's migration once Mapbox has tried to write its new metadata. Both
 * outcomes decrement the counter shared with MigrateRegionsCallback, and the decrement that
 * reaches zero calls the listener and logs the duration.
 */
package com.zendelix.showcase.offline;

import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;

import java.util.concurrent.atomic.AtomicInteger;

import app.ui.fragments.Logger2;

public class MigrationUpdateCallback implements OfflineRegion.OfflineRegionUpdateMetadataCallback
{
	public final MigrateRegionsCallback owner;

	public final AtomicInteger counter;

	public final ResultListener listener;

	public final long start;

	public final OfflineMapsRepository offlineMaps;

	public final OfflineMap offlineMap;

	public MigrationUpdateCallback( MigrateRegionsCallback owner, AtomicInteger counter, ResultListener listener, long start, OfflineMapsRepository offlineMaps, OfflineMap offlineMap )
	{
		this.owner = owner;
		this.counter = counter;
		this.listener = listener;
		this.start = start;
		this.offlineMaps = offlineMaps;
		this.offlineMap = offlineMap;
	}

	@Override
	public void onError( final String error )
	{
		// The OfflineMap created for this region is deleted from the repository, since the
		// region's metadata was not updated to hold it; the result of the delete is ignored.
		final BaseRequest<OfflineMap> request = offlineMaps.delete( offlineMap );
		if ( request != null )
		{
			request.async( ( ResultListener ) null );
		}

		if ( counter.decrementAndGet() == 0 )
		{
			listener.onResult( null );
			Logger2.log( FilterPanelFragment.class.getName(), "Migrating offline regions took " + ( System.currentTimeMillis() - start ) );
		}
	}

	@Override
	public void onUpdate( final byte[] metadata )
	{
		if ( counter.decrementAndGet() == 0 )
		{
			listener.onResult( null );
			Logger2.log( FilterPanelFragment.class.getName(), "Migrating offline regions took " + ( System.currentTimeMillis() - start ) );
		}
	}
}
