/*
 * Checks a device for the hardware the VirtualEye needs: accelerometer, magnetometer, GPS, rear
 * camera and a minimum Android SDK level. getVirtualEyeSupportedErrorMessage returns the text
 * "fine" when everything passes, or otherwise a listing of the missing items.
 * isVirtualEyeSupported turns that text into a boolean and caches it for the life of the process.
 * getMissingSensorsMessage builds a user-facing list from the same missing items, using the string
 * resources.
 */
package com.zendelix.skyline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that checks if we support core functionalities for the VirtualEye, such as Augmented Reality
 */
public class VECompatibilityCheck {

	/**
	 * GPU compatibility testing is currently disabled; this does nothing.
	 */
	public static void testGPUCompatibility(Activity activity, GLSurfaceView glSurfaceView, Runnable onCheckCompatibleCallback, boolean forceTest) {
	}

	/**
	 * Returns the raw SDK level and not a pass or fail; callers compare it themselves.
	 */
	private static int checkAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	private static boolean checkBackCameraAvailability(final Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	private static boolean checkGPS(final Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}

	private static boolean checkSensors(final Context context) {
		final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// True only when both a magnetometer and an accelerometer exist; the gyroscope is not
		// required.
		return !(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null || sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null);
	}

	public static List<String> getListOfMissingSensors(final Context context) {
		final List<String> missingSensors = new ArrayList<>();
		final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		missingSensors.clear();

		if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			// Uses a fixed word here, while every other entry comes from the string resources.
			missingSensors.add("accelerometer");
		}
		if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
			missingSensors.add(context.getString(R.string.skyline_compatibility_sensor_name_compass));
		}
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
			missingSensors.add(context.getString(R.string.gps));
		}
		if (!checkBackCameraAvailability(context)) {
			missingSensors.add(context.getString(R.string.skyline_compatibility_sensor_name_rearcamera));
		}

		// isMaliGPU always returns false, so this entry is never added.
		if (VECompatibilityCheck.isMaliGPU()) {
			missingSensors.add(context.getString(R.string.skyline_compatibility_sensor_name_compatible_gpu));
		}
		return missingSensors;
	}

	public static String getMissingSensorsMessage(final Context context, final String header) {
		final List<String> missingSensors = getListOfMissingSensors(context);
		final StringBuilder message = new StringBuilder();

		if (header == null) {
			message.append(context.getResources().getString(R.string.skyline_onboarding_notcompatible_description));
		} else {
			message.append(header);
		}
		// Uses the platform line separator, so each missing item sits on its own line under the
		// header.
		message.append(System.getProperty("line.separator"));

		for (String missingSensor: missingSensors) {
			message.append("- ").append(missingSensor).append(System.getProperty("line.separator"));
		}

		return message.toString();
	}

	public static String getVirtualEyeSupportedErrorMessage(final Context context) {
		// Each check must pass for the result "fine". For example, SDK 14 with all the hardware
		// present fails only on the version check.
		if (checkSensors(context) && checkAndroidVersion() >= 15 && checkBackCameraAvailability(context) && checkGPS(context) && !isMaliGPU()) {
			return "fine";
		} else {
			final List<String> sensors = getListOfMissingSensors(context);
			// The SDK level is not in the missing list, so in that SDK 14 case the list is empty
			// and an empty string is returned rather than "fine".
			return (sensors.
			size() > 0) ? sensors + "\n" + "Android sdk version : " + checkAndroidVersion() + "\n" : "";

		}
	}

	/**
	 * Not used by any of the support checks in this class.
	 */
	public static boolean hasGyroscope(final Context context) {
		return ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
	}

	/**
	 * Mali GPU detection is disabled, so this always reports no Mali GPU.
	 */
	public static boolean isMaliGPU() {
		return false;
	}

	/**
	 * Null means not yet computed. After the first call, the result from the first Context is
	 * reused, even if the device state or Context changes.
	 */
	private static Boolean sSupportedCache;

	public static boolean isVirtualEyeSupported(final Context context) {
		final boolean result;

		if (sSupportedCache == null) {
			sSupportedCache = getVirtualEyeSupportedErrorMessage(context).equals("fine");
		}

		result = sSupportedCache.booleanValue();
		return result;
	}
}
