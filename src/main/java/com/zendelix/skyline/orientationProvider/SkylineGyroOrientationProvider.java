/*
 * Turns each rotation vector event into a 4x4 rotation matrix for setRotationMatrix.
 */
package com.zendelix.skyline.orientationProvider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/** Orientation from the fused rotation vector (gyroscope, accelerometer and compass). */
public class SkylineGyroOrientationProvider extends SkylineAbstractOrientationProvider {
    private final float[] rotation = new float[16];

    public SkylineGyroOrientationProvider(SensorManager sensorManager, Context context) {
        super(sensorManager, context);
    }

    @Override
    protected int[] getSensorTypes() {
        // The magnetic field sensor is registered so its accuracy reaches onAccuracyChanged and
        // isAccuracyLow; onSensorChanged drops its events.
        return new int[] { Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD };
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR)
            return;
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        setRotationMatrix(rotation);
    }
}
