package com.zendelix.skyline.orientationProvider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import android.app.Activity;

import com.zendelix.skyline.testValuesDialog.VEDebugValues;

/**
 * Debug orientation: the device held upright, facing the azimuth of the VEDebugValues the screen
 * was started with (north without), so
 * the skyline can be checked without moving the device.
 */
public class SkylineDebugOrientationProvider extends SkylineAbstractOrientationProvider {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            double a = Math.toRadians(debugAzimuth());
            float s = (float) Math.sin(a), c = (float) Math.cos(a);
            // Device x points east-rotated by the azimuth, y up, z towards the user.
            setRotationMatrix(new float[] { c, 0, -s, 0, -s, 0, -c, 0, 0, 1, 0, 0, 0, 0, 0, 1 });
            handler.postDelayed(this, 50);
        }
    };

    public SkylineDebugOrientationProvider(SensorManager sensorManager, Context context) {
        super(sensorManager, context);
    }

    private double debugAzimuth() {
        Object values = context instanceof Activity ? ((Activity) context).getIntent().getSerializableExtra("VEDebugValues") : null;
        try {
            return values != null ? Double.parseDouble(((VEDebugValues) values).getAzimuth()) : 0;
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    @Override
    protected int[] getSensorTypes() {
        return new int[0];
    }

    @Override
    public void start() {
        super.start();
        handler.post(tick);
    }

    @Override
    public void stop() {
        handler.removeCallbacks(tick);
        super.stop();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }
}
