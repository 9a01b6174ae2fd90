/*
 * Drives a calibration progress bar from two inputs: the compass accuracy level from
 * CompassProvider's accuracy stream, and raw accelerometer samples. onResume subscribes to
 * accuracy and registers the accelerometer listener; onPause, the dismiss button and completion
 * all call unRegisterListeners to stop both. Each accelerometer sample goes through startProgress,
 * which turns the stored accuracy and accumulated movement into a value of roughly 0 to 4. That
 * value is smoothed into mVisibleAccuracy and drawn on the bar. Once the bar is full and the
 * device then moves far enough, the hosting activity is finished.
 */
package com.zendelix.skyline.compasscalibrate;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import androidx.core.content.ContextCompat;

import com.zendelix.skyline.R;
import com.zendelix.skyline.misc.CompassProvider;

import rx.functions.Action1;

import java.util.concurrent.TimeUnit;

import rx.internal.util.SubscriptionList;

public class CompassCalibrateFragment extends Fragment {

    SubscriptionList mSubscriptions = null;

    Button mDismissButton;
    ProgressBar mProgressBar;

    SensorManager mSensorManager;
    Sensor mSensor;

    /**
     * Accelerometer x and y from the first sample after the bar became full; later samples are
     * compared to this fixed baseline, not to the previous sample.
     */
    float xLast, yLast;
    // Detection
    boolean start = true;
    /**
     * Set once the device has moved far enough after the bar filled; nothing here clears it again.
     */
    boolean motiondetected = false;

    float[] mPreviousAccelerometerValues = null;
    /**
     * -2 means no accuracy has been seen yet, which sends the first startProgress call into its
     * reset branch.
     */
    int mPreviousAccuracy = -2;
    /**
     * Fraction of progress within the current accuracy level; grows by 0.01 per large movement and
     * is reset whenever the level changes.
     */
    double mPreviousFakedFineAccuracy = 0;
    /**
     * Smoothed value shown on the bar; the negative start makes the first sample replace it
     * outright instead of blending.
     */
    double mVisibleAccuracy = -1;
    private float[] mLastGravityValues = null;
    /**
     * Latest accuracy delivered by the subscription; -1 until a value arrives, and startProgress
     * clamps it to 0.
     */
    int mCurrentAccuracy = -1;

    public static CompassCalibrateFragment newInstance() {
        return new CompassCalibrateFragment();
    }

    private Subscription subscribeToAccuracy() {
        return CompassProvider.getInstance(getActivity().getApplicationContext())
                .getAccuracyObservable(false)
                .debounce(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer accuracy) {
                        mCurrentAccuracy = accuracy;

                    }

                });

    }

    // Derives a finer progress value from the sensor accuracy and accelerometer movement.
    private double startProgress( float[] gravityValues ) {

        double retVal = 0.0;
        if( gravityValues != null ) {
            if( mPreviousAccelerometerValues != null ) {
                // Movement is the summed absolute change over the three axes since the stored
                // baseline; the baseline moves only when the sum exceeds 4, so slow drift never
                // adds progress.
                final float diff =
                        Math.abs(gravityValues[0] - mPreviousAccelerometerValues[0]) +
                                Math.abs(gravityValues[1] - mPreviousAccelerometerValues[1]) +
                                Math.abs(gravityValues[2] - mPreviousAccelerometerValues[2]);
                if (diff > 4.0) {
                    mPreviousFakedFineAccuracy += 0.01;
                    mPreviousAccelerometerValues = gravityValues.clone();
                }
            } else {
                mPreviousAccelerometerValues = gravityValues.clone();
            }

            int accuracy = Math.max(0, mCurrentAccuracy);
            // Example: reaching SENSOR_STATUS_ACCURACY_HIGH (3) stores the level and resets the
            // fraction to 1.0; a rise to a lower level resets it to 0, and any drop sets it to
            // 0.5.
            if( mPreviousAccuracy == -2 ){
                mPreviousFakedFineAccuracy = (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) ? 1.0 : 0.0; // reset
                mPreviousAccuracy = accuracy;
            } else if( accuracy > mPreviousAccuracy ) { // improved accuracy
                mPreviousFakedFineAccuracy = (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) ? 1.0 : 0.0; // reset
                mPreviousAccuracy = accuracy;
            } else if( accuracy < mPreviousAccuracy ) { // decreased accuracy
                mPreviousFakedFineAccuracy = 0.5; // reset
                mPreviousAccuracy = accuracy;
            }

            final double accFactor = (mPreviousAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) ? 10.0 : 2.0;
            // The level plus a fraction that approaches 1 as movement accumulates. Example: level
            // 2 with fraction 0.5 gives 2 + (1 - 1/(2*0.5+1)^2) = 2.75; level 3 with fraction 1.0
            // gives 3 + (1 - 1/121), about 3.99, enough to fill the bar.
            retVal = mPreviousAccuracy + (  1.0 - 1.0 / Math.pow( accFactor * mPreviousFakedFineAccuracy + 1.0, 2.0));
        }
        return retVal;
    }

    // Advances the progress bar from accelerometer updates and closes the screen once the bar
    // is full and the device has been moved

    SensorEventListener mMovementListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                // The buffer is sized from the first event and reused; startProgress clones it
                // whenever it stores a baseline, so later copies do not change that baseline.
                if( mLastGravityValues == null ) {
                    mLastGravityValues = new float[event.values.length];
                }
                System.arraycopy(event.values, 0, mLastGravityValues, 0, event.values.length);
                double curProgress = startProgress(mLastGravityValues);

                // Wait for Activity
                if ((getActivity() != null) && getActivity().isFinishing() == false) {
                    if (Double.isNaN(curProgress)) {
                        return;
                    }

                    // Moves at most 0.1 toward the new value, then blends 80/20 with it. Example:
                    // visible 1.0 and current 2.0 give 1.1, then 1.1*0.8 + 2.0*0.2 = 1.28. On the
                    // first sample -1 steps to -0.9, stays negative and is replaced by the current
                    // value.
                    if (curProgress > mVisibleAccuracy) {
                        mVisibleAccuracy = Math.min(mVisibleAccuracy + 0.1, curProgress); // add bit by bit to smooth the visual progress
                    } else if (curProgress < mVisibleAccuracy) {
                        mVisibleAccuracy = Math.max(mVisibleAccuracy - 0.1, curProgress); // substract bit by bit
                    }

                    if (mVisibleAccuracy < 0) {
                        mVisibleAccuracy = curProgress;
                    } else {
                        mVisibleAccuracy = (mVisibleAccuracy * 0.8) + (curProgress * 0.2);
                    }

                    if (mProgressBar != null) {

                        final int mbarWidth = mProgressBar.getWidth();
                        // The maximum sits 30 above the bar width, so normal progress stops short
                        // of it and the completion loop below can push further.
                        mProgressBar.setMax(mbarWidth + 30);

                        // A smoothed value of 3.9 or more maps to the full pixel width; the width
                        // is 0 before layout, and the check below keeps a zero-width bar from
                        // counting as full.
                        int iVisibleAccuracy = Math.min(mbarWidth, (int) ((mVisibleAccuracy / 3.9) * mbarWidth));
                        mProgressBar.setProgress(iVisibleAccuracy);

                        if (iVisibleAccuracy >= mbarWidth && mbarWidth != 0) {

                            float x = event.values[0];
                            float y = event.values[1];
                            if(start) {
                                xLast = x;
                                yLast = y;
                                start = false;
                            }else {
                                float deltaX = xLast - x;
                                float deltaY = yLast - y;
                                // Each distance is the axis change divided by the square root of
                                // 2, so motion counts when x or y differs from the baseline by
                                // more than about 2.83.
                                double distanceX = Math.sqrt(deltaX * deltaX / 2);
                                double distanceY = Math.sqrt(deltaY * deltaY / 2);
                                if (distanceX > 2 || distanceY > 2) {
                                    motiondetected=true;
                                }
                            }

                            if(motiondetected){
                                // Steps the bar through 29 extra units before the listeners are
                                // removed and the activity finished.
                                for (int i = 1; i < 30; i++) {
                                    mProgressBar.setProgress(iVisibleAccuracy + i);
                                }
                                unRegisterListeners();
                                getActivity().finish();
                            }

                        }
                    }

                }

            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compass_calibrate, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        Drawable draw = ContextCompat.getDrawable(getContext(), R.drawable.progressbarstyle);
        mProgressBar.setProgressDrawable(draw);

        mDismissButton = (Button) view.findViewById(R.id.btn_dismiss);
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unRegisterListeners();
                getActivity().finish();
            }
        });
        // The accelerometer is only looked up here; onResume registers the listener for it at the
        // fastest delivery rate.
        mSensorManager = (SensorManager) view.getContext().getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A list from an earlier resume is unsubscribed and replaced, because an unsubscribed
        // SubscriptionList cannot hold new subscriptions.
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }

        mSubscriptions = new SubscriptionList();

        Subscription accuracySubscription = subscribeToAccuracy();

        mSubscriptions.add(accuracySubscription);

        mSensorManager.registerListener(mMovementListener, mSensor, SensorManager.SENSOR_DELAY_FASTEST);

    }

    /**
     * Stops both the accuracy subscription and the accelerometer listener; each step checks for
     * null, so it can run before onResume or more than once.
     */
    private void unRegisterListeners() {

        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mMovementListener);
        }

    }

}
