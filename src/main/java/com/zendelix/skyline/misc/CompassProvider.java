package com.zendelix.skyline.misc;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import rx.Observable;

import location.LocationProvider;

import util.AngleUtil;

import java.util.concurrent.TimeUnit;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Class to provide the current compass orientation and accuracy.
 * The compass acts like two compasses.<br>
 * One has the accuracy of the android sensor manager.<br>
 * The other has accuracy COMPASS_ACCURACY_UNREASONABLE (-1) if the sensor reports high accuracy
 * but the values are not reasonable,<br>
 * that means the magnitude of the magnetometer values is outside the expected range.<br>
 * <p>
 * This handles the sensor magnetometer (compass) and accelerometer (gravity) to compensate the device's tilt.
 * <p>
 * The orientation is smoothed with a low pass filter that depends on the measured magnetometer update rate.
 * <p>
 * The sensors are unregistered if they are not observed or the app is not visible,
 * but not earlier than 3 seconds after the last registration.
 * <p>
 * Accuracy subject keep the last send value.
 */
public class CompassProvider {
    private static CompassProvider sInstance;

    /** The magnetometer values are outside the expected range. */
    public static final int COMPASS_ACCURACY_UNREASONABLE = -1;
    public static final int COMPASS_ACCURACY_UNRELIABLE = 0;
    public static final int COMPASS_ACCURACY_LOW = SensorManager.SENSOR_STATUS_ACCURACY_LOW;
    public static final int COMPASS_ACCURACY_MEDIUM = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    public static final int COMPASS_ACCURACY_HIGH = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

    /** Last accuracy send to the subscribers including the reasonable check of the magnetometer values. */
    private int mSensorAccuracyWithUnrasonable = COMPASS_ACCURACY_LOW;
    /** Last accuracy send to the subscribers without the reasonable check of the magnetometer values. */
    private int mSensorAccuracyWithoutUnrasonable = COMPASS_ACCURACY_LOW;

    /** Raw accuracy data from the android system. */
    private int mSensorAccuracyRaw = COMPASS_ACCURACY_UNREASONABLE;

    private float[] mLastMagneticValues = null;
    private boolean mMagValuesReasonable = true;

    private float[] mLastGravityValues = null;
    private float[] mValues = null;

    private double mOldAngle = 0;
    private double mCurrentOrientation = 0;

    private SensorManager mSensorManager = null;

    private boolean mRegistered = false;
    private GeomagneticField mRecentGeoMagneticField = null;

    private boolean mAppIsVisible = true;

    private long mMagnetometerReceivedTimestamp = 0;
    private double mMagnetometerUpdatesPerSecond = 50;

    private Context mContext = null;

    PublishSubject<Void> mUnsubscribeSubject = PublishSubject.create();

    private long mLastRegisterTimestamp = -1;

    /**
     * Listener to get the magnetometer values.
     */
    private final SensorEventListener mMagneticListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
            // The raw accuracy starts at -1, which the platform does not report, so the first real
            // accuracy callback always gets through.
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD &&
                    accuracy != getSensorAccuracyRaw(CompassProvider.this)) {
                setSensorAccuracyRaw(CompassProvider.this, accuracy);
                forwardAccuracyWithoutUnreasonable(CompassProvider.this, accuracy);

                int localAccuracy = accuracy;
                // Same rule as in onSensorChanged: a HIGH accuracy with an out-of-range magnitude
                // is reported as UNREASONABLE on the with-check stream.
                if (!isMagValuesReasonable(CompassProvider.this) && accuracy == COMPASS_ACCURACY_HIGH) {
                    localAccuracy = COMPASS_ACCURACY_UNREASONABLE;
                }
                forwardAccuracyWithUnreasonable(CompassProvider.this, localAccuracy);
            }

            // Each callback retries unregistering, so the sensors stop soon after the last
            // observer leaves or the app is hidden.
            unregisterIfNecessary();
        }

        @Override
        public void onSensorChanged(final SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                if (getMagneticValues(CompassProvider.this) == null) {
                    // The array is sized from the first event and reused for every later event, so
                    // each update copies into it instead of allocating.
                    setMagneticValues(CompassProvider.this, new float[event.values.length]);
                }

                //sampling rate detection
                final long tsNow =  System.currentTimeMillis();
                // A zero timestamp marks "no previous sample", so the first event after
                // registering, or after unregistering resets it, only records the time and does
                // not yield a rate.
                if (getMagnetometerReceivedTimestamp(CompassProvider.this) > 0) {
                    final double seconds = (tsNow - getMagnetometerReceivedTimestamp(CompassProvider.this)) / 1000.0;
                    final double updatesPerSecond = 1 / seconds;
                    // Intervals outside 1 ms to 100 ms are dropped as gaps or duplicates;
                    // otherwise the rate moves 1% per sample, e.g. 50 * 0.99 + 100 * 0.01 = 50.5.
                    if (updatesPerSecond > 10 && updatesPerSecond < 1000) {
                        setMagnetometerUpdatesPerSecond(CompassProvider.this,
                                getMagnetometerUpdatesPerSecond(CompassProvider.this) * 0.99 + updatesPerSecond * 0.01);
                    }
                }
                setMagnetometerReceivedTimestamp(CompassProvider.this, tsNow);

                System.arraycopy(event.values, 0, getMagneticValues(CompassProvider.this), 0, event.values.length);

                //calculate the magnitude
                float magneticFieldMagnitude = 0;
                for (int i = 0; i < getMagneticValues(CompassProvider.this).length; i++) {
                    magneticFieldMagnitude += getMagneticValues(CompassProvider.this)[i] * getMagneticValues(CompassProvider.this)[i];
                }
                magneticFieldMagnitude = (float) Math.sqrt(magneticFieldMagnitude);

                final float LOWER_BOUND = 30;
                final float UPPER_BOUND = 60;

                // The magnitude of a magnetometer reading in microtesla should fall in 30..60
                // here; outside that range the field is likely disturbed and the heading not to be
                // trusted.
                final boolean isValuesReasonable = magneticFieldMagnitude >= LOWER_BOUND && magneticFieldMagnitude <= UPPER_BOUND;

                // Accuracy is republished only when reasonableness flips, so a steady state emits
                // nothing new on each sample.
                if (isValuesReasonable != isMagValuesReasonable(CompassProvider.this)) {
                    setMagValuesReasonable(CompassProvider.this, isValuesReasonable);
                    int accuracy = getSensorAccuracyRaw(CompassProvider.this);
                    forwardAccuracyWithoutUnreasonable(CompassProvider.this, accuracy);

                    int localAccuracy = accuracy;
                    // Only HIGH is downgraded to UNREASONABLE; LOW or MEDIUM pass through because
                    // they already flag a weak heading.
                    if (!isMagValuesReasonable(CompassProvider.this) && accuracy == COMPASS_ACCURACY_HIGH) {
                        localAccuracy = COMPASS_ACCURACY_UNREASONABLE; //overwrite normal behaviour
                    }
                    forwardAccuracyWithUnreasonable(CompassProvider.this, localAccuracy);
                }

                updateOrientation(CompassProvider.this, false);
            }
            unregisterIfNecessary();
        }
    };

    /**
     * Listener to get the accelerometer values.
     */
    private final SensorEventListener mAccelListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        }

        @Override
        public void onSensorChanged(final SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if (getGravityValues(CompassProvider.this) == null) {
                    setGravityValues(CompassProvider.this, new float[event.values.length]);
                }
                // Gravity values are kept raw and unfiltered; they feed only the tilt compensation
                // in getRotationMatrix.
                System.arraycopy(event.values, 0, getGravityValues(CompassProvider.this), 0, event.values.length);
            }
        }
    };

    BehaviorSubject<Double> mOrientationSubject;
    Observable<Double> mOrientationObservable;

    BehaviorSubject<Integer> mAccuracySubjectWithUnreasonable;
    BehaviorSubject<Integer> mAccuracySubjectWithoutUnreasonable;
    Observable<Integer> mAccuracyObservableWithUnreasonable;
    Observable<Integer> mAccuracyObservableWithoutUnreasonable;

    /**
     * Private constructor to lazy create the singleton.
     */
    private CompassProvider(Context ctx) {

        this.mContext = ctx;

        // each observable initializes the compass
        mOrientationSubject = BehaviorSubject.create();
        // Subscribing registers the sensors; unsubscribing only signals the delayed check below,
        // so brief gaps between subscribers do not stop the sensors.
        mOrientationObservable = mOrientationSubject.asObservable()
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        register();
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        mUnsubscribeSubject.onNext(null);
                    }
                });
        // Both accuracy subjects start with LOW, so a new subscriber gets a value at once, before
        // any sensor callback.
        mAccuracySubjectWithUnreasonable = BehaviorSubject.create(mSensorAccuracyWithUnrasonable);
        mAccuracySubjectWithoutUnreasonable = BehaviorSubject.create(mSensorAccuracyWithoutUnrasonable);

        mAccuracyObservableWithUnreasonable = mAccuracySubjectWithUnreasonable.asObservable()
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        register();
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        mUnsubscribeSubject.onNext(null);
                    }
                });
        mAccuracyObservableWithoutUnreasonable = mAccuracySubjectWithoutUnreasonable.asObservable()
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        register();
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        mUnsubscribeSubject.onNext(null);
                    }
                });

        // The unsubscribe signal is delayed by 5 s before the check runs, and the check itself
        // also needs 3 s since the last registration.
        mUnsubscribeSubject.delay(5L, TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        unregisterIfNecessary();
                    }
                });

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Returns the singleton instance, it is created lazily with the given context.
     */
    public static CompassProvider getInstance(final Context ctx) {
        // Not synchronized; the first context passed is kept for the life of the process, and
        // later contexts are ignored.
        if (sInstance == null) {
            sInstance = new CompassProvider(ctx);
        }
        return sInstance;
    }

    public float[] getAccelerometerValues() {
        return mLastGravityValues;
    }

    /**
     * Returns the accuracy observable.
     * With {@code true} the accuracy COMPASS_ACCURACY_UNREASONABLE is published if the sensor reports
     * high accuracy but the magnetometer values are not reasonable.
     */
    public Observable<Integer> getAccuracyObservable(boolean includeReasonable) {
        if (includeReasonable) {
            return mAccuracyObservableWithUnreasonable;
        }
        return mAccuracyObservableWithoutUnreasonable;
    }

    public Observable<Double> getOrientationObservable() {
        // Each caller gets a shared view of the orientation stream, built on the one observable
        // that does the register/unregister side effects.
        return mOrientationObservable.share();
    }

    private boolean hasObservers() {
        return mAccuracySubjectWithUnreasonable.hasObservers() || mAccuracySubjectWithoutUnreasonable.hasObservers() || mOrientationSubject.hasObservers();
    }

    private void publishAccuracyWithUnreasonable(int sensorAccuracy) {
        if (sensorAccuracy != mSensorAccuracyWithUnrasonable) {
            mSensorAccuracyWithUnrasonable = sensorAccuracy;
            mAccuracySubjectWithUnreasonable.onNext(sensorAccuracy);
        }
    }

    private void publishAccuracyWithoutUnreasonable(int sensorAccuracy) {
        if (sensorAccuracy != mSensorAccuracyWithoutUnrasonable) {
            mSensorAccuracyWithoutUnrasonable = sensorAccuracy;
            mAccuracySubjectWithoutUnreasonable.onNext(sensorAccuracy);
        }
    }

    private void register() {
        // The timestamp is refreshed even when already registered, so each new subscriber delays
        // unregistering by another 3 s.
        mLastRegisterTimestamp = System.currentTimeMillis();

        if (mRegistered || mSensorManager == null) {
            return;
        }
        mRegistered = true;
        final Sensor accel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accel != null) {
            mSensorManager.registerListener(mAccelListener, accel, SensorManager.SENSOR_DELAY_NORMAL);
        }
        final Sensor mag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (mag != null) {
            // The magnetometer runs at the faster UI rate and drives all orientation updates; the
            // accelerometer only supplies the latest gravity vector.
            mSensorManager.registerListener(mMagneticListener, mag, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void unregisterIfNecessary() {
        // While someone observes and the app is visible, this counts as activity and pushes the 3
        // s grace period forward.
        if (hasObservers() && mAppIsVisible) {
            mLastRegisterTimestamp = System.currentTimeMillis();
            return;
        }

        if ((System.currentTimeMillis() - mLastRegisterTimestamp) > 3000 && mRegistered && mSensorManager != null) {
            mRegistered = false;

            // Clearing the timestamp keeps the pause from being counted as one long interval when
            // the rate is next measured.
            mMagnetometerReceivedTimestamp = 0;

            mSensorManager.unregisterListener(mAccelListener);
            mSensorManager.unregisterListener(mMagneticListener);
        }
    }

    private void appVisibilityChanged(boolean visible) {
        mAppIsVisible = visible;

        if (!mAppIsVisible) {
            mUnsubscribeSubject.onNext(null);
        } else if (hasObservers()) {
            register();
            // After returning to the foreground the stored raw values are published at once
            // without filtering, so the heading does not drift in from a stale value.
            calculateOrientation(true);
        }
    }

    private void calculateOrientation(boolean force) {
        // No heading can be computed until both sensors have delivered at least one sample.
        if (mSensorManager == null || mLastGravityValues == null || mLastMagneticValues == null) {
            return;
        }
        // Compute a rotation matrix
        float rotation[] = new float[16];
        float identity[] = new float[16];
        boolean gotRotation = SensorManager.getRotationMatrix(rotation, identity, mLastGravityValues, mLastMagneticValues);
        if (gotRotation) {
            if (mValues == null) {
                mValues = new float[3];
            }
            // get the azimuth
            SensorManager.getOrientation(rotation, mValues);

            //don't publish if no position change
            final double angle = AngleUtil.toDegrees(-mValues[0]);
            // Changes of 0.2 degrees or less are dropped to limit emissions; a forced update
            // always publishes.
            if (Math.abs(mCurrentOrientation - angle) > 0.2 || force) {

                double lowPassFilteredOrientation = angle;
                if (!force) {
                    lowPassFilteredOrientation = angleLowPassFilter(angle);
                }
                mCurrentOrientation = lowPassFilteredOrientation;

                double geomagneticdeclination = getMagneticVariationDeclination();
                // The filtered value is magnetic north; adding the declination gives true north,
                // normalized again because the sum can leave the range.
                double geoAngle = AngleUtil.normalizeDegrees(lowPassFilteredOrientation + geomagneticdeclination);
                //publish to the subscribers the value
                mOrientationSubject.onNext(geoAngle);
            }
        }
    }

    public static double correctForScreenOrientation(Context context, double degrees) {
        //correct for screen orientation
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {

            final int orientation = display.getOrientation();

            // Screen rotation is subtracted so the heading follows the top of the current screen
            // rather than the device's natural top.
            if (orientation == Surface.ROTATION_90) {
                degrees -= 90;
            } else if (orientation == Surface.ROTATION_180) {
                degrees -= 180;
            } else if (orientation == Surface.ROTATION_270) {
                degrees -= 270;
            }
        }

        degrees = AngleUtil.normalizeDegrees(degrees);
        return degrees;
    }

    private double angleLowPassFilter(double newAngle) {
        // The shorter arc is used across the 0/360 seam, e.g. old 350 and new 10 become 350 and
        // 370, so the filter moves through 0 instead of back across 180.
        if (Math.abs(newAngle - mOldAngle) > 180) {
            if (mOldAngle < newAngle) {
                mOldAngle += 360.0;
            } else {
                newAngle += 360.0;
            }
        }
        //update speed is based on the measured magnetometer rate
        final double target = 4; //target updates/second
        final double dt = 1 / mMagnetometerUpdatesPerSecond; // seconds per update
        //calc update factor;
        double factor = Math.min(1.0, dt * target);
        mOldAngle = mOldAngle * (1 - factor) + newAngle * factor;
        mOldAngle = AngleUtil.normalizeDegrees(mOldAngle);

        return mOldAngle;
    }

    public double getMagneticVariationDeclination() {
        // Without a valid fix the last computed field is reused, and the declination stays 0 until
        // a valid location has been seen.
        Location l = LocationProvider.getInstance(mContext).getLastLocation(-1L);
        if (l != null) {
            // ignore invalid coordinates
            if (!CoordinateUtil.isValid(l)) {
                l = null;
            }
        }
        if (l != null) {
            // update the geomagnetic field
            mRecentGeoMagneticField = new GeomagneticField((float) l.getLatitude(),
                    (float) l.getLongitude(), l.hasAltitude() ? (float) l.getAltitude() : 0, System.currentTimeMillis());
        }
        if (mRecentGeoMagneticField != null) {
            return mRecentGeoMagneticField.getDeclination();
        } else {
            return 0.0;
        }
    }

    public static boolean isMagValuesReasonable(CompassProvider compassProvider) {
        return compassProvider.mMagValuesReasonable;
    }

    public static int getSensorAccuracyRaw(CompassProvider compassProvider) {
        return compassProvider.mSensorAccuracyRaw;
    }

    public static long getMagnetometerReceivedTimestamp(CompassProvider compassProvider) {
        return compassProvider.mMagnetometerReceivedTimestamp;
    }

    public static void setMagnetometerReceivedTimestamp(CompassProvider compassProvider, long magnetometerReceivedTimestamp) {
        compassProvider.mMagnetometerReceivedTimestamp = magnetometerReceivedTimestamp;
    }

    public static double getMagnetometerUpdatesPerSecond(CompassProvider compassProvider) {
        return compassProvider.mMagnetometerUpdatesPerSecond;
    }

    public static void setMagnetometerUpdatesPerSecond(CompassProvider compassProvider, double magnetometerUpdatesPerSecond) {
        compassProvider.mMagnetometerUpdatesPerSecond = magnetometerUpdatesPerSecond;
    }

    public static void updateOrientation(CompassProvider compassProvider, boolean force) {
        compassProvider.calculateOrientation(force);
    }

    public static float[] getMagneticValues(CompassProvider compassProvider) {
        return compassProvider.mLastMagneticValues;
    }

    public static void setMagneticValues(CompassProvider compassProvider, float[] lastMagneticValues) {
        compassProvider.mLastMagneticValues = lastMagneticValues;
    }

    public static void setSensorAccuracyRaw(CompassProvider compassProvider, int sensorAccuracyRaw) {
        compassProvider.mSensorAccuracyRaw = sensorAccuracyRaw;
    }

    public static void setMagValuesReasonable(CompassProvider compassProvider, boolean magValuesReasonable) {
        compassProvider.mMagValuesReasonable = magValuesReasonable;
    }

    public static void forwardAccuracyWithUnreasonable(CompassProvider compassProvider, int accuracyRaw) {
        compassProvider.publishAccuracyWithUnreasonable(accuracyRaw);
    }

    public static void forwardAccuracyWithoutUnreasonable(CompassProvider compassProvider, int accuracy) {
        compassProvider.publishAccuracyWithoutUnreasonable(accuracy);
    }

    public static float[] getGravityValues(CompassProvider compassProvider) {
        return compassProvider.mLastGravityValues;
    }

    public static void setGravityValues(CompassProvider compassProvider, float[] lastGravityValues) {
        compassProvider.mLastGravityValues = lastGravityValues;
    }

    public static void forwardRegister(CompassProvider compassProvider) {
        compassProvider.register();
    }
}
