/*
 * When run, hands the foreground GPS dialog helper a RestartOrStartRunnable, which reads this
 * object's activity and restart flag to decide what follows.
 */
package com.zendelix.skyline.main;

import com.zendelix.skyline.dummys.FeatureNeedsGPSDialog;

public class GpsDialogRunnable implements Runnable
{
	public final VEMainActivity activity;
	public final boolean restart;

	public GpsDialogRunnable(final VEMainActivity activity, final boolean restart)
	{
		this.activity = activity;
		this.restart = restart;
	}

	@Override
	public void run()
	{
		FeatureNeedsGPSDialog.showDialogForGPSForeground(activity,
			new RestartOrStartRunnable(this));
	}
}
