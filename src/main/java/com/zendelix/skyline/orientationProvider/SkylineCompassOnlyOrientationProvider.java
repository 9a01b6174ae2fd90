/*
 * Builds the device rotation from accelerometer and magnetometer events. Each reading is smoothed
 * into gravity or geomagnetic, and each magnetometer reading also checks the field strength. Once
 * both sensors have a sample, every event computes a rotation matrix and passes it to
 * setRotationMatrix of the base class.
 */
package com.zendelix.skyline.orientationProvider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Orientation from accelerometer and magnetometer alone, low-pass filtered, for devices without
 * a gyroscope. A field far off the earth's 25-65 µT counts as unreasonable.
 */
public class SkylineCompassOnlyOrientationProvider extends SkylineAbstractOrientationProvider {
    /**
     * Weight of a new reading in the smoothing: previous 40 and new 50 give 40 + 0.15 × 10 = 41.5.
     */
    private static final float ALPHA = 0.15f;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private final float[] rotation = new float[16];
    /**
     * False until that sensor's first event, so its first reading is taken as is instead of being
     * blended with zeros.
     */
    private boolean hasGravity, hasGeomagnetic;

    public SkylineCompassOnlyOrientationProvider(SensorManager sensorManager, Context context) {
        super(sensorManager, context);
    }

    @Override
    protected int[] getSensorTypes() {
        return new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD };
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            filter(event.values, gravity, hasGravity);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            filter(event.values, geomagnetic, hasGeomagnetic);
            hasGeomagnetic = true;
            double field = Math.sqrt(geomagnetic[0] * geomagnetic[0] + geomagnetic[1] * geomagnetic[1] + geomagnetic[2] * geomagnetic[2]);
            // Checks the smoothed magnitude in µT: 20 or 70 count as unreasonable, 48 does not.
            compassUnreasonable = field < 25 || field > 65;
        }
        // getRotationMatrix returns false when it cannot compute a matrix, and then no update is
        // published.
        if (hasGravity && hasGeomagnetic && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
            setRotationMatrix(rotation);
    }

    private static void filter(float[] input, float[] output, boolean initialized) {
        for (int i = 0; i < 3; i++)
            output[i] = initialized ? output[i] + ALPHA * (input[i] - output[i]) : input[i];
    }
}
