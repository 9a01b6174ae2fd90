/*
 * Helpers for locking screen orientation, for a one-shot layout notification and for network
 * checks on Android. getScreenOrientation turns three inputs into an ActivityInfo orientation
 * constant and requests it: the display rotation, the configuration orientation and the natural
 * orientation reported by isDefaultOrientationPortrait. disableRotation uses it to pin the current
 * orientation. enableRotation releases the lock by requesting SCREEN_ORIENTATION_UNSPECIFIED.
 * getOnceTreeObservable wraps the next global layout pass of a view as an Observable.
 */
package com.zendelix.skyline.misc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;

import rx.Observable;
import rx.Subscriber;

public class VEUtils {

	// Rotation sperren
	public static int disableRotation(Activity activity) {
		// getScreenOrientation also requests the orientation it returns, so the activity is
		// already locked once this call returns.
		int currentOrientation = getScreenOrientation(activity);

		setRequestedOrientation(activity, currentOrientation);

		return currentOrientation;
	}

	// Rotation zulassen
	public static void enableRotation(Activity activity)
	{
		setRequestedOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public static void setRequestedOrientation(Activity activity, int mode) {

		activity.setRequestedOrientation(mode);

	}

	public static int currentRotation(Activity activity) {
		// Reads the orientation last requested for the activity, such as the value set by
		// disableRotation, not the display's physical rotation.
		return activity.getRequestedOrientation();
	}

	public static Observable<Void> getOnceTreeObservable(View view) {

		return Observable
				.create(new Observable.OnSubscribe<Void>() {
					@Override
					public void call(final Subscriber<? super Void> subscriber) {

						// The listener is registered only when something subscribes, and each
						// subscriber gets its own listener.
						view.getViewTreeObserver().addOnGlobalLayoutListener(
								new ViewTreeObserver.OnGlobalLayoutListener() {

									@Override
									public void onGlobalLayout() {

										subscriber.onNext(null);
										subscriber.onCompleted();
										subscriber.unsubscribe();
										ViewTreeObserver vto2 = view
												.getViewTreeObserver();
										// Removing the listener after the first pass stops later
										// layouts from calling the finished subscriber again.
										vto2.removeOnGlobalLayoutListener(this);

									}
								});
					}
				});
	}

	public static boolean isNetworkAvailable(Context context) {

		// A null context counts as connected.
		if (context == null)
			return true;

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null) {
			return networkInfo.isConnected();
		}

		// No active network info means offline.
		return false;
	}

	public static boolean isDefaultOrientationPortrait(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		boolean isWidePhoneSize = dm.widthPixels > dm.heightPixels;
		// Rotation 0 on a 1080x1920 display is not wide, so this gives true. Rotation 90 on a
		// 1920x1080 display is wide, which also gives true, so a phone reports portrait in either
		// pose.
		return (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && !isWidePhoneSize) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && isWidePhoneSize));

	}

	public static int getScreenOrientation(Activity activity) {

		int orientation = 0;

		int currentOrientation = activity.getResources().getConfiguration().orientation;
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		boolean defaultPortrait = isDefaultOrientationPortrait(activity);

		// On a device whose natural orientation is portrait, rotation 0 or 90 with a landscape
		// configuration gives LANDSCAPE. Rotation 180 or 270 with a portrait configuration gives
		// REVERSE_PORTRAIT.
		if (defaultPortrait) {

			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {

				if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}

			} else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {

				if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
				else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
				else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		} else {
			// defaultPortrait is false in this branch, so each ternary takes its second constant;
			// for example, ROTATION_90 gives REVERSE_PORTRAIT.
			if (rotation == Surface.ROTATION_0) {
				orientation = defaultPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else if (rotation == Surface.ROTATION_90) {
				orientation = defaultPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

			} else if (rotation == Surface.ROTATION_180) {
				orientation = defaultPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else if (rotation == Surface.ROTATION_270) {
				orientation = defaultPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		activity.setRequestedOrientation(orientation);

		return orientation;
	}

}
