/*
 * Follow-up step after the GPS dialog. With the restart flag set, it finishes the activity and
 * relaunches it with the activity's own intent; otherwise it starts the virtual eye on the current
 * instance.
 */
package com.zendelix.skyline.main;

import android.content.Intent;

public class RestartOrStartRunnable implements Runnable
{

	public final GpsDialogRunnable gpsDialogRunnable;

	public RestartOrStartRunnable(final GpsDialogRunnable gpsDialogRunnable)
	{
		this.gpsDialogRunnable = gpsDialogRunnable;
	}

	@Override
	public void run()
	{
		if (gpsDialogRunnable.restart)
		{
			Intent intent = gpsDialogRunnable.activity.getIntent();
			gpsDialogRunnable.activity.finish();
			gpsDialogRunnable.activity.startActivity(intent);
		}
		else
		{
			gpsDialogRunnable.activity.startVirtualEye();
		}
	}
}
