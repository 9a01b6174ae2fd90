/*
 * Turns pinch gestures into camera zoom: every touch goes to a ScaleGestureDetector, and each
 * scale step multiplies the requested ratio, clamps it and asks the camera view to apply it. The
 * ratio the camera view reports back becomes the scale factor that RJRenderer reads to narrow its
 * field of view. init must run before the first touch, since the detector is only created there.
 */
package com.zendelix.skyline.main.opengl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.zendelix.skyline.main.VECameraView;

import org.rajawali3d.view.SurfaceView;

@SuppressLint("ViewConstructor")
public class VERJSurfaceView extends SurfaceView {

    private ScaleGestureDetector mScaleDetector;
    /**
     * Ratio the camera view actually applied; 1 means no zoom.
     */
    private double mScaleFactor = 1;
    /**
     * Requested ratio after clamping, used as the base for the next gesture step.
     */
    private double mScaleFactorRaw = 1;
    private VECameraView mCameraView;

    private Context mContext;

    public VERJSurfaceView(Context context) {
        super(context);
    }

    public VERJSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(VECameraView cameraView, Context context){
        mCameraView = cameraView;
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mContext = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScaleDetector.onTouchEvent(ev);
    }

    public double getScaleFactor() {
        return mScaleFactor;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {

            double tempScaleFactorRaw = mScaleFactorRaw * detector.getScaleFactor();

            // Don't let the object get too small or too large.
            if (mCameraView == null) {
                return true;
            }
            double maxZoomRatio = mCameraView.getMaxZoomRatio();
            if (Double.isNaN(maxZoomRatio)) {
                return true;
            }
            // For example, 1.5 times a gesture factor of 1.4 gives 2.1, which becomes 2.0 when the
            // maximum is 2.0; results below 1 become 1.
            double clampedScaleFactorRaw = Math.max(1.0, Math.min(tempScaleFactorRaw, maxZoomRatio));

            double realScaledZoomRatio = mCameraView.setZoomRatio(clampedScaleFactorRaw);
            // A NaN result leaves both factors unchanged, so the next step starts from the last
            // applied state.
            if (!Double.isNaN(realScaledZoomRatio)) {
                mScaleFactor = realScaledZoomRatio;
                mScaleFactorRaw = clampedScaleFactorRaw;
            }

            return true;
        }
    }
}
