/*
 * Shows a live camera preview inside a FrameLayout, scaled so it covers the view, and works out
 * the vertical field of view that the visible part of the preview spans. init adds a
 * PreviewSurface child. start sets the started flag and asks that child to open the camera, which
 * happens once the surface exists, on a background thread, and then calls updateDimensions on the
 * main thread. updateDimensions picks a preview size and scales it to fill the view; when the size
 * or rotation changed, configureCamera applies the parameters, starts the preview, clears both FOV
 * caches and requests a layout so onLayout centres the oversized child. The camera handle lives in
 * PreviewSurface and is guarded by the shared lock mCameraSynchronize, which opening, closing and
 * FOV calculation take. stop and surfaceDestroyed close the camera and reset the recorded rotation
 * to -1, which forces a fresh configuration next time.
 */
package com.zendelix.skyline.main;


import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import rx.Observer;
import rx.Observable;

import androidx.core.content.ContextCompat;

import rx.android.schedulers.AndroidSchedulers;

import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.testValuesDialog.VEDebugValues;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import rx.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VECameraView extends FrameLayout {

    /**
     * Process-wide cache of the info for camera id 0, filled on first use by getCameraInfo and
     * shared by every instance.
     */
    private static Camera.CameraInfo sCameraInfo;
    private PreviewSurface mSurfaceView = null;
    private boolean mInitialized = false;
    /**
     * Rotation in degrees that configureCamera last applied. It is -1 while nothing is configured,
     * so the next updateDimensions always reconfigures.
     */
    private int mCurrentCameraRotation = -1;
    /**
     * Size in pixels of the scaled preview child, usually larger than the view. Both stay -1 until
     * updateDimensions first runs with a camera, and onLayout falls back to the default layout
     * until then.
     */
    private int mScaledWidth = -1;
    private int mScaledHeight = -1;
    private boolean mStarted = false;
    private long mCurrentCameraRotationWorkingTimestamp = -1;
    /**
     * When true, updateDimensions shrinks the covering size back so that it fits inside the view
     * instead of overflowing it.
     */
    private boolean mShrinkToFit = false;

    /**
     * Lock shared by camera opening, closing, the camera read in updateDimensions and FOV
     * calculation, so these never see a half-opened or released camera.
     */
    private final Object mCameraSynchronize = new Object();
    /**
     * Two caches, because the same width and height give a different angle depending on whether
     * they are swapped for a rotated camera.
     */
    private FovCalculator fovCalculateSwap = new FovCalculator();
    private FovCalculator fovCalculateNoSwap = new FovCalculator();

    /**
     * Computes, and caches for one width and height, the vertical angle covered by a window of
     * that size showing the preview. The cache is keyed only by dimensions; configureCamera resets
     * it when size or rotation changes.
     */
    public class FovCalculator {
        public Float cachedFov = Float.NaN;
        public int cachedWidth = -1;
        public int cachedHeight = -1;

        /**
         * Returns null when there is no camera or its parameters can't be read. Otherwise it
         * starts from per-device angles, then the camera's reported angles, then debug overrides,
         * and fits the window's aspect against the camera's.
         */
        public final Float calculateFov(int width, int height, boolean swapWidthAndHeight) {
            synchronized (mCameraSynchronize) {
                if (mSurfaceView == null || mSurfaceView.camera == null)
                    return null;
                Camera.Parameters params;
                try {
                    params = mSurfaceView.camera.getParameters();
                } catch (Exception e) {
                    return null;
                }
                if (params != null) {
                    float defaultHorizontalFoV;
                    float defaultVerticalFoV;

                    CameraFov customFOV = null;
                    customFOV = getDeviceFov();
                    if (customFOV != null) {
                        defaultHorizontalFoV = (float) customFOV.horizontal;
                        defaultVerticalFoV = (float) customFOV.vertical;
                    } else {
                        defaultHorizontalFoV = params.getHorizontalViewAngle();
                        defaultVerticalFoV = params.getVerticalViewAngle();
                        // A reported angle of 179 or more is treated as unusable and replaced by
                        // fixed defaults.
                        if (defaultHorizontalFoV >= 179 || defaultVerticalFoV >= 179) {
                            defaultHorizontalFoV = 60;
                            defaultVerticalFoV = 44;
                        }
                    }

                    // Debug strings override the angles when non-empty. A non-numeric value makes
                    // parseFloat throw out of this method.
                    if (VEDebugValues.verticalFoV != null && !VEDebugValues.verticalFoV.isEmpty()) {
                        defaultVerticalFoV = Float.parseFloat(VEDebugValues.verticalFoV);
                    }
                    if (VEDebugValues.horizontalFoV != null && !VEDebugValues.horizontalFoV.isEmpty()) {
                        defaultHorizontalFoV = Float.parseFloat(VEDebugValues.horizontalFoV);
                    }

                    int rotation = mCurrentCameraRotation;
                    float horizontalFoV;
                    float verticalFoV;
                    // With the camera rotated by 90 or 270 degrees, the sensor's horizontal angle
                    // runs vertically on screen, so the two angles trade places.
                    if (rotation == 90 || rotation == 270) {
                        verticalFoV = defaultHorizontalFoV;
                        horizontalFoV = defaultVerticalFoV;

                        if (swapWidthAndHeight) {
                            int help = width;
                            width = height;
                            height = help;
                        }
                    } else {
                        horizontalFoV = defaultHorizontalFoV;
                        verticalFoV = defaultVerticalFoV;
                    }
                    // A ratio above 1 means the window is wider, relative to its height, than the
                    // camera's angular aspect, so the preview is cropped top and bottom and the
                    // visible vertical angle shrinks. Example: angles 60 by 45 and window 1600x900
                    // give 1.778 / 1.333 = 1.333; tan(22.5°) = 0.414, divided by 1.333 is 0.311,
                    // atan is 17.26°, and doubled the result is 34.5°.
                    double windowRatio = ((float) width / height) / (horizontalFoV / verticalFoV);
                    double halfHorizontalTan = Math.tan(Math.toRadians(verticalFoV / 2.0)) * 2.0 / windowRatio;
                    float windowAngle;
                    if (windowRatio > 1) {
                        double hminusone = Math.toDegrees(Math.atan(halfHorizontalTan / 2));
                        windowAngle = (float) (hminusone * 2);
                    } else {
                        // When the window is relatively taller, the full vertical angle is visible
                        // and is returned unchanged.
                        windowAngle = verticalFoV;
                    }
                    return windowAngle;
                }
                return null;
            }
        }

        public void reset() {
            cachedFov = Float.NaN;
            cachedWidth = -1;
            cachedHeight = -1;
        }

        /**
         * Recalculates when nothing is cached or the size differs. Only a non-null, non-NaN result
         * is stored, so the return value is NaN until one calculation succeeds; after a failed
         * recalculation it is the value stored for the earlier size.
         */
        public Float getCachedFov(int width, int height, boolean swapWidthAndHeight) {
            if (Float.isNaN(cachedFov) || cachedWidth < 0 || cachedHeight < 0 || width != cachedWidth
                    || height != cachedHeight) {
                Float calculatedFov = calculateFov(width, height, swapWidthAndHeight);
                if (calculatedFov != null && !Float.isNaN(calculatedFov)) {
                    this.cachedFov = calculatedFov;
                    this.cachedWidth = width;
                    this.cachedHeight = height;
                }
            }
            return cachedFov;
        }

        /**
         * Hard-coded horizontal and vertical angles in degrees for specific Build.DEVICE values.
         * For any other device it returns null and the camera's reported angles are used.
         */
        public final CameraFov getDeviceFov() {
            if (Build.DEVICE.equals("herolte")) {
                return new CameraFov(63.8, 50.7);
            }
            if (Build.DEVICE.equals("flo")) {
                return new CameraFov(61, 48);
            }
            return null;
        }


    }


    public VECameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VECameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VECameraView(Context context) {
        super(context);
    }

    /**
     * Sizes the preview child to cover the measured view and reconfigures the camera when that
     * size or the rotation changed. It returns without effect when no camera is open. The camera
     * is read under the shared lock, but the rest runs on the local reference.
     */
    public synchronized void updateDimensions() {
        int winWidth = this.getMeasuredWidth();
        int winHeight = this.getMeasuredHeight();

        Camera camera;
        synchronized (mCameraSynchronize) {
            camera = mSurfaceView.camera;
        }
        if (camera == null) {
            return;
        }

        int rotation = getCameraRotation();
        int previewWidth = winWidth;
        int previewHeight = winHeight;
        boolean swapHeightWidth = false;
        // For 90 or 270 degrees the sensor is sideways to the screen, so the window's width and
        // height are swapped before matching them against preview sizes, which are given in sensor
        // orientation.
        if (rotation == 90 || rotation == 270) {
            swapHeightWidth = true;
            previewWidth = winHeight;
            previewHeight = winWidth;
        }

        Camera.Size size = getBestPreviewSize(previewWidth, previewHeight, camera.getParameters());

        int newWidth;
        int newHeight;
        if (swapHeightWidth) {
            newWidth = size.height;
            newHeight = size.width;
        } else {
            newWidth = size.width;
            newHeight = size.height;
        }

        // Scales up, keeping the aspect, until both sides reach the view. Example: view 1080x2340
        // with preview 1920x1080 rotated to 1080x1920 gives factor 2340 / 1920 = 1.219, so the
        // result is 1316x2340 and the width overflows.
        if (newHeight < winHeight) {
            double factor = winHeight / (double) newHeight;
            newHeight = (int) (factor * newHeight);
            newWidth = (int) (factor * newWidth);
        }
        if (newWidth < winWidth) {
            double factor = winWidth / (double) newWidth;
            newHeight = (int) (factor * newHeight);
            newWidth = (int) (factor * newWidth);
        }

        // Shrinking brings the same example back to 1080x1920, using factor 1080 / 1316. The
        // preview then fits inside the view and the uncovered area is left empty.
        if (mShrinkToFit) {
            if (newWidth > winWidth) {
                double factor = winWidth / (double) newWidth;
                newHeight = (int) (factor * newHeight);
                newWidth = (int) (factor * newWidth);
            }
            if (newHeight > winHeight) {
                double factor = winHeight / (double) newHeight;
                newHeight = (int) (factor * newHeight);
                newWidth = (int) (factor * newWidth);
            }
        }

        // setScaledDimension is called first so the new size is stored even when only the rotation
        // triggers configuration.
        if (setScaledDimension(winWidth, winHeight, newWidth, newHeight) || rotation != mCurrentCameraRotation) {
            mSurfaceView.configureCamera(rotation, size);
        }
    }

    /**
     * Grabs one preview frame, rotates it to screen orientation and draws it onto the canvas with
     * the same centred offsets that onLayout uses for the child. The emitted value is the rotated
     * bitmap, or null when no frame could be taken.
     */
    public Observable<Bitmap> takeSnapshot(Canvas canvas, final int winWidth, final int winHeight) {
        return mSurfaceView.captureFrame().map(new Func1<Bitmap, Bitmap>() {
            @Override
            public Bitmap call(Bitmap bitmap) {
                if (bitmap == null) {
                    return null;
                }

                int rotation = getCameraRotation();
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                // The offsets are half the overflow of the scaled preview beyond the window, so
                // the destination rect starts negative and extends past the window on both sides,
                // matching the on-screen crop.
                int cutX = (mScaledWidth - winWidth) / 2;
                int scaledHeight = mScaledHeight;
                int cutY = (scaledHeight - winHeight) / 2;
                Rect rect1 = new Rect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
                Rect rect2 = new Rect(-cutX, -cutY, cutX + winWidth, cutY + winHeight);
                canvas.drawBitmap(bitmap, rect1, rect2, null);
                return bitmap;
            }
        });
    }

    private void log(String string) {
        System.out.println(string);
    }

    /**
     * Chooses a supported preview size close in aspect to the camera's view angles, and as large
     * as allowed without being far beyond the window. The result depends on the order of the
     * supported list, and each step is logged to standard output.
     */
    private Camera.Size getBestPreviewSize(int winWidth, int winHeight, Camera.Parameters cameraParams) {
        float diffAspectBest = Float.POSITIVE_INFINITY;
        Camera.Size best = null;
        // The window is assumed already swapped to sensor orientation, so the larger and smaller
        // sides are compared with the camera sizes' larger and smaller sides.
        int sloppyMaxRes = Math.max(winWidth, winHeight);
        int sloppyMaxResSmall = Math.min(winWidth, winHeight);

        float horizontalViewAngle = cameraParams.getHorizontalViewAngle();
        float verticalViewAngle = cameraParams.getVerticalViewAngle();
        // The target aspect comes from the camera's horizontal and vertical view angles, not from
        // the window. When it is NaN, every size counts as a perfect aspect match.
        float aspectWanted = horizontalViewAngle / verticalViewAngle;

        String logStr = "previewtest: what we want: width: " + winWidth + "; height: " + winHeight + "; aspect: "
            + aspectWanted;
        log(logStr);

        List<Camera.Size> previewSizes = cameraParams.getSupportedPreviewSizes();
        for (Camera.Size camSize : previewSizes) {
            int newResolution = Math.max(camSize.width, camSize.height);
            int newResolutionSmaller = Math.min(camSize.width, camSize.height);
            log("previewtest: available: " + camSize.width + " x " + camSize.height);
            // A size qualifies if either side stays within 1.3 times the matching window side, or
            // within 1400. Example: window 1920x1080 allows a smaller side up to 1404 or a larger
            // side up to 2496, so 4032x3024 is skipped and 1920x1080 qualifies.
            if (newResolutionSmaller <= Math.max(1400, sloppyMaxResSmall * 1.3)
                || newResolution <= Math.max(1400, sloppyMaxRes * 1.3)) {
                float camAspectRatio = newResolution / (float)newResolutionSmaller;
                float diffAspect = Float.isNaN(aspectWanted) ? 0 : Math.abs(camAspectRatio - aspectWanted);
                log("previewtest:  considering: aspect:  " + camAspectRatio + "; diff: " + diffAspect);
                if (best == null) {
                    log("previewtest:  pick this one because best is null");
                    best = camSize;
                    diffAspectBest = diffAspect;
                } else {
                    // Moves to a wider size, or away from a best that is wider than both the
                    // window and 1400, as long as its aspect error is no more than 0.2 worse. Java
                    // binds && before ||, so the width test groups as written.
                    if ((camSize.width > best.width || best.width > sloppyMaxRes && best.width > 1400) && diffAspect <= diffAspectBest + 0.2) {
                        log("previewtest: pick this one because size is larger");
                        best = camSize;
                        diffAspectBest = diffAspect;
                    } else if (camSize.width < best.width && diffAspect < diffAspectBest - 0.2 && camSize.width > sloppyMaxRes / 2) {
                        log("previewtest: pick this one because aspect diff is lower");
                        best = camSize;
                        diffAspectBest = diffAspect;
                    }
                }
            }
        }
        log("previewtest: returning best: " + best.width + "x" + best.height);
        return best;
    }

    /**
     * Returns the supported picture size whose long-to-short ratio is nearest to winWidth /
     * winHeight. A tie keeps the earlier entry, and an empty list gives null.
     */
    private Camera.Size getMatchingPictureSize(int winWidth, int winHeight, Camera.Parameters cameraParams) {
        float diffAspectBest = Float.POSITIVE_INFINITY;
        Camera.Size best = null;

        float aspectRatioWanted;
        aspectRatioWanted = winWidth / (float) winHeight;

        List<Camera.Size> previewSizes = cameraParams.getSupportedPictureSizes();
        for (Camera.Size camSize : previewSizes) {
            float aspectratio = Math.max(camSize.width, camSize.height)
                / (float)Math.min(camSize.width, camSize.height);
            float diffAspect = Float.isNaN(aspectRatioWanted) ? 0 : Math.abs(aspectratio - aspectRatioWanted);
            if (best == null || diffAspect < diffAspectBest) {
                best = camSize;
                diffAspectBest = diffAspect;
            }
        }
        return best;
    }

    private static Camera.CameraInfo getCameraInfo() {
        if (sCameraInfo == null) {
            sCameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, sCameraInfo);
        }
        return sCameraInfo;
    }

    /**
     * Stores the new scaled size and reports whether it differed from the stored one. The x and y
     * arguments are not used.
     */
    private boolean setScaledDimension(int x, int y, int width, int height) {
        if (width == mScaledWidth && height == mScaledHeight) {
            return false;
        }
        mScaledWidth = width;
        mScaledHeight = height;
        return true;
    }

    /**
     * The first call creates and attaches the preview surface, which requires the context to be an
     * Activity. Later calls only retry opening the camera after a failure.
     */
    public void init() {
        if (mInitialized) {
            if (mSurfaceView.cameraFailed) {
                mSurfaceView.openCamera();
            }
            return;
        }
        mSurfaceView = new PreviewSurface((Activity)getContext());
        addView(mSurfaceView);
        mInitialized = true;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mInitialized) {
            updateDimensions();
        }

        if (mScaledHeight < 0 || mScaledWidth < 0) {
            super.onLayout(changed, l, t, r, b);
            return;
        }

        int childCount = getChildCount();
        for (int childIdx = 0; childIdx < childCount; ++childIdx) {
            View view = getChildAt(childIdx);
            if (view.getVisibility() != View.GONE) {
                int x = (mScaledWidth - getWidth()) / 2;
                int y = (mScaledHeight - getHeight()) / 2;
                view.layout(-x, -y, r - l + x, b - t + y);
            }
        }
    }

    /**
     * Opening happens asynchronously and may be deferred until surfaceCreated if the surface does
     * not yet exist.
     */
    public void start() {
        mStarted = true;
        mSurfaceView.openCamera();
    }

    /**
     * Clearing mStarted stops a pending delayed open from opening the camera. The rotation reset
     * makes the next start reconfigure even when the size is unchanged.
     */
    public void stop() {
        mStarted = false;
        mSurfaceView.closeCamera();
        mCurrentCameraRotation = -1;
    }

    /**
     * Caps the zoom at 2.2x. Math.min returns NaN when the preview reports NaN, so an absent
     * camera or unsupported zoom stays NaN.
     */
    public double getMaxZoomRatio() {
        return Math.min(2.2, mSurfaceView.getMaxZoomRatio());
    }

    public double getZoomRatio() {
        return mSurfaceView.getZoomRatio();
    }

    public double setZoomRatio(double ratio) {
        return mSurfaceView.setZoomRatio(ratio);
    }

    /**
     * Approximates the vertical viewing angle of the currently used field of view via a given screen size.
     *
     * @param screenWidth  the current screen's width
     * @param screenHeight the current screen's height
     * @return a floating point value in degrees
     */
    public Float getVerticalScreenFoV(int screenWidth, int screenHeight) {
        return getFoV(screenWidth, screenHeight, false);
    }

    /**
     * Returns the vertical viewing angle of the currently used (not the default vertical FoV) field of view, as
     * its value can be determined, in degrees.
     *
     * @return a floating point value in degrees
     */
    public Float getVerticalCameraFoV() {
        // Uses the current preview size as the window and swaps it for rotated cameras, so the
        // result is the angle covered by the full preview frame. Any exception reading parameters
        // yields null.
        if (mSurfaceView != null) {

            Camera camera = mSurfaceView.camera;
            if (camera != null) {
                try{
                    Camera.Parameters params = camera.getParameters();
                    if (params == null) {
                        return null;
                    } else {
                        return getFoV(params.getPreviewSize().width, params.getPreviewSize().height, true);
                    }
                } catch(Exception e){
                    return null;
                }

            }
        }
        return null;
    }

    /**
     * Returns the cached vertical field of view of the camera.
     *
     * @return a floating point value in degrees
     */
    public Float getFOV() {
        return getVerticalCameraFoV();
    }

    /**
     * Approximates the vertical field of view of the currently used display, given a screen width and height.
     *
     * @param screenWidth  the current screen's width, in pixels
     * @param screenHeight the current screen's height, in pixels
     * @param swapWidthAndHeight if <i>true</i>, width and height are swapped when the camera is rotated by 90 or 270
     *                     degrees
     * @return a floating point value in degrees, or <i>null</i>
     */
    public Float getFoV(int screenWidth, int screenHeight, boolean swapWidthAndHeight) {
        // Each swap flag has its own cache, so alternating calls with different flags don't evict
        // each other.
        if (swapWidthAndHeight) {
            return fovCalculateSwap.getCachedFov(screenWidth, screenHeight, swapWidthAndHeight);
        } else {
            return fovCalculateNoSwap.getCachedFov(screenWidth, screenHeight, swapWidthAndHeight);
        }
    }

    public boolean hasCameraFailed() {
        return mSurfaceView.cameraFailed;
    }

    /**
     * Converts the display rotation into the rotation the preview needs, as (sensor orientation -
     * display degrees + 360) % 360. Example: sensor 90 gives 90 at ROTATION_0 and 0 at
     * ROTATION_90.
     */
    public int getCameraRotation() {
        Camera.CameraInfo cameraInfo = getCameraInfo();
        WindowManager windowManager = ((Activity)getContext()).getWindowManager();
        Display defaultDisplay = windowManager.getDefaultDisplay();
        final int rotation = defaultDisplay.getRotation();
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }

        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    public int getCurrentCameraRotation() {
        return mCurrentCameraRotation;
    }

    public int getScaledWidth() {
        return mScaledWidth;
    }

    public int getScaledHeight() {
        return mScaledHeight;
    }

    public void setShrinkToFit(boolean val) {
        mShrinkToFit = val;
    }

    /**
     * Owns the camera handle and the surface it previews on. The surface callbacks track
     * readiness, and the zoom, capture and configuration calls act on whatever camera is currently
     * open.
     */
    public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

        /**
         * Set once the surface exists and cleared when it is destroyed. openCamera does nothing
         * while it is false.
         */
        public boolean surfaceReady = false;
        public Camera camera;
        public Activity activity;
        public boolean cameraFailed = false;

        public PreviewSurface(Activity activity) {
            super(activity);
            this.activity = activity;
            getHolder().addCallback(this);
            // Push buffers are the surface type the legacy camera API needs for preview on older
            // platform versions; newer versions set it automatically.
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        public double getMaxZoomRatio() {
            if (camera == null) {
                return Double.NaN;
            }
            if (!camera.getParameters().isZoomSupported()) {
                return Double.NaN;
            }
            // Zoom ratios are reported in hundredths, so 100 is 1x. The entry at getMaxZoom is the
            // largest ratio.
            return camera.getParameters().getZoomRatios().get(camera.getParameters().getMaxZoom()) / 100.0;
        }

        public double getZoomRatio() {
            if (camera == null) {
                return 1.0;
            }
            int zoom = camera.getParameters().getZoom();
            return camera.getParameters().getZoomRatios().get(zoom) / 100.0;
        }

        /**
         * Snaps to the supported ratio nearest the request and returns it, or returns 1 without a
         * camera or zoom support. Example: ratios 100, 150 and 200 with a request of 1.8 give
         * differences 0.8, 0.3 and 0.2, so index 2 is set and 2.0 is returned. A tie keeps the
         * earlier index.
         */
        public double setZoomRatio(double val) {
            if (camera == null) {
                return 1;
            }
            if (!camera.getParameters().isZoomSupported()) {
                return 1;
            }
            double score = Double.NaN;
            double bestVal = Double.NaN;
            int pos = 0;
            int bestPos = 1;
            for (int zoomRatio : camera.getParameters().getZoomRatios()) {
                double zoomVal = zoomRatio/100.0;
                double testScore = Math.abs(val - zoomVal);
                if (Double.isNaN(score) || score > testScore) {
                    score = testScore;
                    bestVal = zoomVal;
                    bestPos = pos;
                }
                pos++;
            }
            if (!Double.isNaN(bestVal)) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setZoom(bestPos);
                camera.setParameters(parameters);
            }
            return bestVal;
        }

        public void openCamera() {
            if (!surfaceReady) {
                return;
            }
            // A missing permission marks the camera as failed, so a later init call retries once
            // permission is granted.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                cameraFailed = true;
                return;
            }
            try {
                // open the camera off the main thread after a short delay
                Observable
                    .just(null)
                    .delay(100, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.io())
                    .map(new Func1<Object, Camera>() {
                        @Override
                        public Camera call(Object t) {
                            // Readiness and the started flag are checked again after the delay,
                            // because the surface may be destroyed or stop called meanwhile. An
                            // already open camera is reused rather than opened twice.
                            if (!surfaceReady) {
                                return null;
                            }
                            synchronized (mCameraSynchronize) {
                                if (!mStarted) {
                                    return null;
                                }
                                if (camera == null) {
                                    camera = Camera.open();
                                    return camera;
                                }
                                return camera;
                            }
                        }
                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Camera>() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable exception) {
                            cameraFailed = true;
                            try {
                                Toast.makeText(activity, "Error: unable to open camera", Toast.LENGTH_SHORT).show();
                                exception.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNext(Camera result) {
                            if (result == null) {
                                return;
                            }
                            cameraFailed = false;
                            updateDimensions();
                        }
                    });
            } catch (Exception e) {
            }
        }

        /**
         * Registers a one-shot preview callback and returns a stream that emits at most one bitmap
         * and then completes. A null item is emitted straight away when there is no camera or the
         * callback can't be set.
         */
        public Observable<Bitmap> captureFrame() {
            final PublishSubject<Bitmap> createSnapshot = PublishSubject.create();
            if (camera == null) {
                return Observable.just(null);
            }
            try {
                camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        // If the camera was closed between the request and the frame, the stream
                        // completes without an item.
                        if (camera == null || PreviewSurface.this.camera == null) {
                            createSnapshot.onCompleted();
                            return;
                        }
                        try {
                            Camera.Parameters parameters = camera.getParameters();
                            int format = parameters.getPreviewFormat();

                            //YUV formats require more conversion
                            if (format == ImageFormat.NV21 || format == ImageFormat.YUY2 || format == ImageFormat.NV16) {
                                int w = parameters.getPreviewSize().width;
                                int h = parameters.getPreviewSize().height;

                                // Get the YuV image
                                YuvImage yuv_image = new YuvImage(data, format, w, h, null);
                                // Convert YuV to Jpeg
                                Rect rect = new Rect(0, 0, w, h);
                                ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
                                // The frame is turned into a Bitmap by compressing it to a
                                // quality-100 JPEG and decoding that, using the preview size read
                                // from the current parameters.
                                yuv_image.compressToJpeg(rect, 100, output_stream);
                                byte[] byt = output_stream.toByteArray();
                                Bitmap bitmap = BitmapFactory.decodeByteArray(byt, 0, byt.length);
                                createSnapshot.onNext(bitmap);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        createSnapshot.onCompleted();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                return Observable.just(null);
            }
            // Subscription happens on the io scheduler, and the item arrives on whatever thread
            // the preview callback runs on.
            return createSnapshot.asObservable().subscribeOn(Schedulers.io());
        }

        /**
         * Under the shared lock it stops the preview, clears both callbacks and releases the
         * camera before dropping the reference, so a concurrent open creates a fresh one.
         */
        public void closeCamera() {
            synchronized (mCameraSynchronize) {
                if (camera != null) {
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.setOneShotPreviewCallback(null);
                    camera.release();
                    camera = null;
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The surface is marked ready even before start(), so a later start's openCamera can
            // open the camera. The camera is opened here only while started.
            surfaceReady = true;
            if (!mStarted) {
                return;
            }
            openCamera();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The rotation reset makes the next successful open reconfigure, because the preview
            // display is attached to this surface.
            surfaceReady = false;
            closeCamera();
            mCurrentCameraRotation = -1;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        /**
         * Applies the display rotation, preview size, a picture size of matching aspect and the
         * focus mode, then restarts the preview on this surface. Any exception is printed and
         * leaves the rotation unrecorded, so a later updateDimensions tries again.
         */
        public final void configureCamera(int rotation, Camera.Size size) {
            if (camera == null) {
                return;
            }
            SurfaceHolder holder = getHolder();
            camera.setDisplayOrientation(rotation);
            try {
                // The preview is stopped before its size is changed.
                camera.stopPreview();
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(size.width, size.height);
                Camera.Size picSize = getMatchingPictureSize(size.width, size.height, parameters);
                parameters.setPictureSize(picSize.width, picSize.height);
                // For the named device the focus mode is left as it was.
                if (!Build.DEVICE.equals("flo")) {
                    List<String> focusModes = parameters.getSupportedFocusModes();
                    // When both modes are supported and the setting is on, continuous-picture wins
                    // regardless of its position in the list.
                    for (String mode : focusModes) {
                        if (mode.equals(Camera.Parameters.FOCUS_MODE_INFINITY) && !(UserSettings.getInstance().isSkylineFocusModeEnabled()
                                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                        }
                        if (UserSettings.getInstance().isSkylineFocusModeEnabled() && mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        }
                    }
                }
                camera.setParameters(parameters);
                // The rotation is recorded only after setParameters succeeds. This is what lets
                // updateDimensions skip reconfiguring when nothing has changed.
                mCurrentCameraRotation = rotation;
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                // The preview size and rotation feed the FOV results, so both caches are cleared
                // here.
                fovCalculateNoSwap.reset();
                fovCalculateSwap.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The layout request makes onLayout place the child at the newly stored scaled size.
            requestLayout();
        }

    }

}
