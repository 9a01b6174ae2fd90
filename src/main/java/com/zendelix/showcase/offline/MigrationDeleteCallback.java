/*
 * Counts one migration entry as finished when Mapbox reports on the deletion of an invalid region,
 * whether it succeeded or failed. The call that brings the shared counter to zero notifies the
 * listener and logs the duration.
 */
package com.zendelix.showcase.offline;

import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.zendelix.sdk.ResultListener;

import java.util.concurrent.atomic.AtomicInteger;

import app.ui.fragments.Logger2;

/**
 * Callback for migration.
 */
public class MigrationDeleteCallback implements OfflineRegion.OfflineRegionDeleteCallback
{
	public final MigrateRegionsCallback owner;

	public final AtomicInteger counter;

	public final ResultListener listener;

	public final long start;

	public MigrationDeleteCallback( MigrateRegionsCallback owner, AtomicInteger counter, ResultListener listener, long start )
	{
		this.owner = owner;
		this.counter = counter;
		this.listener = listener;
		this.start = start;
	}

	@Override
	public void onDelete()
	{
		if ( counter.decrementAndGet() == 0 )
		{
			listener.onResult( null );
			Logger2.log( FilterPanelFragment.class.getName(), "Migrating offline regions took " + ( System.currentTimeMillis() - start ) );
		}
	}

	@Override
	public void onError( String s )
	{
		// A failed delete still counts down, so the migration finishes even if the region remains.
		if ( counter.decrementAndGet() == 0 )
		{
			listener.onResult( null );
			Logger2.log( FilterPanelFragment.class.getName(), "Migrating offline regions took " + ( System.currentTimeMillis() - start ) );
		}
	}
}
