package com.zendelix.skyline.orientationProvider;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Surface;

import com.zendelix.skyline.main.opengl.FPSCounter;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

import location.LocationProvider;
import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The device orientation for the skyline camera: subclasses feed a rotation matrix (device to
 * world, as SensorManager.getRotationMatrix gives it); this class remaps it to the screen
 * rotation, corrects it for the magnetic declination and tells subscribers of every update.
 */
public abstract class SkylineAbstractOrientationProvider implements SensorEventListener {
    public final FPSCounter fpsCounter = new FPSCounter("Orientation");
    protected final SensorManager sensorManager;
    protected final Context context;
    private final PublishSubject<Void> subject = PublishSubject.create();
    private final float[] remapped = new float[16];
    private final Quaternion quaternion = new Quaternion();
    private int screenOrientation = Surface.ROTATION_0;
    private float preciseScreenRotation = 0;
    private double azimuth = Double.NaN;
    private double declination = 0;
    protected int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    protected boolean compassUnreasonable = false;

    protected SkylineAbstractOrientationProvider(SensorManager sensorManager, Context context) {
        this.sensorManager = sensorManager;
        this.context = context;
    }

    /** The sensors to listen to. */
    protected abstract int[] getSensorTypes();

    public void start() {
        Location location = LocationProvider.getInstance(context).getLastLocation(-1);
        if (location != null)
            declination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), System.currentTimeMillis()).getDeclination();
        for (int type : getSensorTypes()) {
            Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(type) : null;
            if (sensor != null)
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    /** Emits on every orientation update. */
    public Observable<Void> getObservable() {
        return subject.asObservable();
    }

    public void setScreenOrientation(int rotation) {
        screenOrientation = rotation;
    }

    /** The screen rotation in degrees, for rotations between the four Surface values. */
    public void setPreciseScreenRotation(float degrees) {
        preciseScreenRotation = degrees;
    }

    /** Azimuth of the camera view against true north, in radians. */
    public double getTrueNorthAzimuth() {
        return azimuth;
    }

    public boolean isAccuracyLow() {
        return accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW;
    }

    public boolean isCompassUnreasonable() {
        return compassUnreasonable;
    }

    public synchronized Quaternion getQuaternionCorrectedForMagneticFieldDeclination() {
        return quaternion.clone();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD || sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
            this.accuracy = accuracy;
    }

    /** Takes a device rotation matrix of 16 values and publishes the camera orientation. */
    protected void setRotationMatrix(float[] rotationMatrix) {
        int x = SensorManager.AXIS_X, y = SensorManager.AXIS_Y;
        switch (screenOrientation) {
            case Surface.ROTATION_90: x = SensorManager.AXIS_Y; y = SensorManager.AXIS_MINUS_X; break;
            case Surface.ROTATION_180: x = SensorManager.AXIS_MINUS_X; y = SensorManager.AXIS_MINUS_Y; break;
            case Surface.ROTATION_270: x = SensorManager.AXIS_MINUS_Y; y = SensorManager.AXIS_X; break;
        }
        SensorManager.remapCoordinateSystem(rotationMatrix, x, y, remapped);
        double[] m = new double[16];
        for (int i = 0; i < 16; i++)
            m[i] = remapped[i];
        Quaternion device = new Quaternion().fromMatrix(new Matrix4(m).transpose());
        Quaternion north = new Quaternion().fromAngleAxis(Vector3.Axis.Z, -declination);
        Quaternion screen = new Quaternion().fromAngleAxis(Vector3.Axis.Z, preciseScreenRotation % 90);
        synchronized (this) {
            quaternion.setAll(north.multiply(device).multiply(screen));
        }
        // The camera looks along -z of the screen; its azimuth is that of the remapped -z axis.
        double viewAzimuth = Math.atan2(-remapped[2], -remapped[6]);
        azimuth = (viewAzimuth + Math.toRadians(declination) + 2 * Math.PI) % (2 * Math.PI);
        fpsCounter.logFrame();
        subject.onNext(null);
    }
}
