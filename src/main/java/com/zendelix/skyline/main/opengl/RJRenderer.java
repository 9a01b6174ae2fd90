/*
 * Drives the AR label view: each frame it aligns the camera with the orientation provider and the
 * pinch zoom, then renders the Rajawali scene under a lock shared with label loading and removal.
 * setModels compares the incoming marker view models with the label map: it animates stale labels
 * out, starts an asynchronous load on a single-thread executor for new ones, and refreshes dirty
 * ones. A finished load adds its label to the scene and queues a depth sort on the FixedScene.
 * onTouch tracks pointers so that only a one-finger tap reaches the color picker, whose hit opens
 * the marker details screen on the main thread.
 */
package com.zendelix.skyline.main.opengl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.zendelix.skyline.R;
import com.zendelix.skyline.debugsettings.DebugSettingsFragment;
import com.zendelix.skyline.dummys.NavigatorController;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.main.OnLabelTouchedListener;
import com.zendelix.skyline.main.VECameraView;
import com.zendelix.skyline.main.VEMainActivity;
import com.zendelix.skyline.main.VEMarkerController;
import com.zendelix.skyline.main.opengl.labels.IAnimatedObject;
import com.zendelix.skyline.main.opengl.labels.Label3D;
import com.zendelix.skyline.main.opengl.labels.LabelLoader;
import com.zendelix.skyline.main.screenshot.VEScreenshotManager;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.markerdetails.VEMarkerDetailsActivity;
import com.zendelix.skyline.misc.VEUtils;
import com.zendelix.skyline.orientationProvider.SkylineAbstractOrientationProvider;

import app.geodata.EmptyItem;
import app.geodata.Item;
import app.geodata.Point2;


import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.lights.PointLight;
import org.rajawali3d.loader.ALoader;
import org.rajawali3d.loader.async.IAsyncLoaderCallback;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.util.ObjectColorPicker;
import org.rajawali3d.util.OnObjectPickedListener;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.primitives.Line3D;
import org.rajawali3d.scene.Scene;


/**
 * RJRenderer - renderer component of Skyline AR
 *
 * Handles user interaction like touches on labels and adds, updates (animates) or removes
 * the label objects, while the rendering itself (calling super.onRender()) is done by
 * rajawali.
 */
public class RJRenderer extends FixedRenderer implements OnObjectPickedListener, View.OnTouchListener {

    public final FPSCounter fpsCounter = new FPSCounter("GL");
    private static final int INVALID_POINTER_ID = -1;
    private final VEMainActivity activity;
    private final Context context;
    private final VERJSurfaceView surfaceView;
    private final VECameraView cameraView;
    private final SkylineAbstractOrientationProvider orientationProvider;
    private final VEMarkerController markerController;
    private final FixedObjectColorPicker mPicker;
    OnLabelTouchedListener mTouchListener;
    private Camera currentCamera;
    /**
     * NaN means unknown; reset and any field-of-view change set it back to NaN, and other code
     * reads and writes it through the accessors.
     */
    private Double currentViewModelsAzimuth = Double.NaN;
    /**
     * Guards the label map and loading list changes as well as super.onRender, so labels are not
     * added to or removed from the scene while a frame is being rendered.
     */
    private final Object lock = new Object();
    private boolean screenshot;
    /**
     * One label per view model currently shown; a ConcurrentHashMap, so setModels and reset can
     * iterate the keys while removing entries.
     */
    private ConcurrentHashMap<VEBaseMarkerViewModel, IAnimatedObject> labels = new ConcurrentHashMap<VEBaseMarkerViewModel, IAnimatedObject>();
    /**
     * Full vertical field of view after pinch zoom, in degrees; NaN until the first updateCamera.
     */
    private Float scaledFov = Float.NaN;
    /**
     * Starts at -1, so the first frame never counts as the same orientation and always waits for a
     * layout pass of the camera view.
     */
    private int currentScreenOrientation = -1;
    /**
     * Assigned in getNewDefaultScene and used to queue label sorts.
     */
    private FixedScene scene;
    private Scheduler renderScheduler;
    /**
     * A single thread, so building label loaders and incrementing tag only ever happen on that one
     * thread.
     */
    private ExecutorService renderExecutor;
    private ArrayList<Arrow> arrows = new ArrayList<Arrow>();
    private int tag = 0;
    /**
     * Models whose label load has started but not yet completed or failed; setModels uses it to
     * avoid a second load.
     */
    private ArrayList<VEBaseMarkerViewModel> loading = new ArrayList<VEBaseMarkerViewModel>();
    /**
     * Id of the finger that started the current gesture; set back to INVALID_POINTER_ID once a
     * second finger, a cancel or the lift ends the chance of a tap.
     */
    private int activePointer = INVALID_POINTER_ID;

    public RJRenderer(VEMainActivity activity, VERJSurfaceView surfaceView,
                      SkylineAbstractOrientationProvider orientationProvider, VECameraView cameraView, VEMarkerController markerController) {

        super(activity);
        this.activity = activity;
        context = activity;

        this.surfaceView = surfaceView;
        this.cameraView = cameraView;
        this.orientationProvider = orientationProvider;
        this.markerController = markerController;

        this.mPicker = new FixedObjectColorPicker(this);
        mPicker.setOnObjectPickedListener(this);

        // The activity must implement OnLabelTouchedListener, otherwise this cast throws.
        mTouchListener = (OnLabelTouchedListener) activity;
        // Captured once here; the getCurrentCamera override below returns this instance from then
        // on.
        currentCamera = super.getCurrentCamera();

        mMaterialManager.setContext(activity.getApplicationContext());
        renderExecutor = Executors.newFixedThreadPool(1);
        renderScheduler = Schedulers.from(renderExecutor);
    }

    /**
     * Drops the context references held by the renderer and its managers and stops the executor
     * from accepting new label loads.
     */
    public void destroy() {
        this.mContext = null;
        getTextureManager().setContext(null);
        mMaterialManager.setContext(null);
        renderExecutor.shutdown();
    }

    private void addLabel(final VEBaseMarkerViewModel model) {

        // Marked as loading before the work is scheduled, so a setModels call arriving in the
        // meantime does not start a duplicate load.
        loading.add(model);
        // Both scheduling calls use the render scheduler, so the loader is built and handed to
        // loadModel on the executor thread, not on the caller's thread.
        Observable.just(model).observeOn(renderScheduler).subscribeOn(renderScheduler).subscribe(new Action1<VEBaseMarkerViewModel>() {

            @Override
            public void call(final VEBaseMarkerViewModel model) {

                LabelLoader labelLoader = new LabelLoader(RJRenderer.this, model);

                IAsyncLoaderCallback loadCallback = new IAsyncLoaderCallback() {
                    @Override
                    public void onModelLoadComplete(ALoader task) {

                        // A null label ends the callback without clearing the model from loading.
                        if (((LabelLoader) task).getLabel() == null) {
                            return;
                        }

                        synchronized (lock) {

                            IAnimatedObject label = ((LabelLoader) task).getLabel();

                            // Checked again under the lock before the label is used.
                            if (label == null) {
                                return;
                            }

                            // Order matters: the label goes into the map and the scene before
                            // leaving loading, all under the lock, so setModels always finds the
                            // model in one of the two; the sort is queued last so it includes the
                            // new label.
                            labels.put(model, label);

                            label.addToScene(getCurrentScene());
                            loading.remove(model);
                            label.animateIn();

                            scene.sortLabels();
                        }


                    }

                    @Override
                    public void onModelLoadFailed(ALoader task) {
                        synchronized (lock) {
                            // Clearing the loading mark lets the next setModels call retry the
                            // load.
                            loading.remove(model);
                        }
                    }
                };

                loadModel(labelLoader, loadCallback, tag);
                tag++;
            }

        });

    }

    // Creates a line between two points in the given color
    public static Line3D addLine(final int o1, final int o2, final int o3, final int d1, final int d2, final int d3, final int color) {
        // Both endpoints use integer coordinates; the line is drawn with thickness 2, and its
        // material gets the same color.
        Stack<Vector3> pathPoints = new Stack<Vector3>();
        pathPoints.add(new Vector3(o1, o2, o3));
        pathPoints.add(new Vector3(d1, d2, d3));
        Line3D line = new Line3D(pathPoints, 2, color);
        Material material = new Material();
        material.setColor(color);
        line.setMaterial(material);
        return line;
    }

    public static Line3D addLine(final int d1, final int d2, final int d3, final int color) {
        // Starts the line at the origin, where the camera sits.
        return addLine(0, 0, 0, d1, d2, d3, color);
    }

    @Override
    public Camera getCurrentCamera() {
        return currentCamera;
    }

    @Override
    public Scene getNewDefaultScene() {
        // Keeps a typed reference to the scene Rajawali asks for, so sortLabels can be called on
        // it.
        return scene = new FixedScene(this);
    }

    public double getCurrentViewModelsAzimuth() {
        return currentViewModelsAzimuth;
    }

    public void setCurrentViewModelsAzimuth(Double value) {
        this.currentViewModelsAzimuth = value;
    }

    public Float getScaledFov() {
        return scaledFov;
    }

    public ObjectColorPicker getPicker() {
        return mPicker;
    }

    public boolean getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(boolean screenshot) {
        this.screenshot = screenshot;
    }


    /**
     * Called at the start of every frame: it handles rotation changes, sets the camera rotation
     * from the orientation provider, and derives the zoomed field of view.
     */
    private void updateCamera() {

        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        if (rotation != currentScreenOrientation) {

            // Without a change between portrait and landscape the dimensions are updated right away,
            // otherwise only after the next layout pass of the camera view.
            Observable<Void> cameraObservable = VEUtils.getOnceTreeObservable(cameraView);
            // Surface rotations 0 and 2 share one parity and 1 and 3 the other, so equal parity
            // means the aspect did not swap; for example, going from 1 to 3 updates at once, while
            // going from 1 to 2 waits for layout.
            if (rotation % 2f == currentScreenOrientation % 2f && currentScreenOrientation != -1) {
                cameraObservable = Observable.just((Void) null);
            }

            currentScreenOrientation = rotation;
            // The orientation provider must know the new rotation before its quaternion is read
            // below.
            orientationProvider.setScreenOrientation(rotation);

            // Update the dimensions of the camera view on the main thread
            cameraObservable.
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Action1<Object>() {

                @Override
                public void call(Object ignore) {
                    cameraView.updateDimensions();
                }

            });

        }

        // Uses the quaternion corrected for magnetic declination, so the camera faces geographic
        // rather than magnetic directions.
        getCurrentCamera().setRotation(this.orientationProvider.getQuaternionCorrectedForMagneticFieldDeclination());

        double scaleFactor = surfaceView.getScaleFactor();
        // Half of the vertical field of view, in degrees, for the current viewport size.
        double fov = cameraView.getVerticalScreenFoV(getViewportWidth(), getViewportHeight()) / 2.0f;

        // Zoom divides the tangent of the half angle. For example, a 60 degree field has a 30
        // degree half angle with tangent 0.577; at scale 2 that becomes 0.289, whose arctangent is
        // about 16.1 degrees, giving a scaled field of about 32.2 degrees.
        scaledFov = (float) Math.toDegrees(Math.atan(Math.tan(Math.toRadians(fov)) / scaleFactor)) * 2.0f;

        // Labels are updated only when the field of view actually changes, not on every frame.
        if (getCurrentCamera().getFieldOfView() != scaledFov.floatValue()) {
            currentViewModelsAzimuth = Double.NaN;
            getCurrentCamera().setFieldOfView(scaledFov.floatValue());
            for (IAnimatedObject label : labels.values()) {
                label.update();
            }
        }
    }


    @Override
    public void onRender(final long elapsedTime, final double deltaTime) {
        // The camera is updated before rendering, so each frame uses the current orientation and
        // zoom.
        updateCamera();
        fpsCounter.logFrame();

        synchronized (lock) {
            super.onRender(elapsedTime, deltaTime);
        }
    }

    @Override
    public void onRenderFrame(GL10 gl) {
        // The frame is rendered first so the capture reads the finished image; the flag is then
        // cleared, so each setScreenshot(true) produces one capture.
        if (screenshot) {
            super.onRenderFrame(gl);
            new VEScreenshotManager();
            VEScreenshotManager.takeScreenshot(context, gl, getViewportWidth(), getViewportHeight(), cameraView,
                    markerController.getUserPos(), orientationProvider, getScaledFov());
            setScreenshot(false);
        } else {
            super.onRenderFrame(gl);
        }
    }

    @Override
    public void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        try {
            super.onRenderSurfaceSizeChanged(gl, width, height);
        }
        // Recreate the activity if the surface size could not be changed
        catch (Exception ignore) {
            // activity.recreate must run on the main thread, so the call is posted there.
            Observable.just((Void) null).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {

                @Override
                public void call(Object ignore) {
                    activity.recreate();
                }
            });
        }
    }


    @Override
    public void onRenderSurfaceCreated(EGLConfig config, GL10 gl, int width, int height) {
        super.onRenderSurfaceCreated(config, gl, width, height);

        // Objects nearer than 0.5 or farther than 5000 scene units are clipped.
        getCurrentCamera().setNearPlane(0.5);
        getCurrentCamera().setFarPlane(5000);
    }

    @Override
    public void initScene() {
        // Arrows are created only while navigation is active; otherwise setupArrows adds none.
        setupArrows(4);

        PointLight light = new PointLight();
        light.setPosition(0, 4, 3);
        light.setColor(0xffffffff);
        light.setPower(5);
        getCurrentScene().addLight(light);

        // Camera at the origin: FixedScene's distance sort and addLine both measure from this
        // point.
        getCurrentCamera().setPosition(0, 0, 0);
    }

    public void setupArrows(int n) {

        if (!NavigatorController.getInstance().isNavigating()) {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.raw.arrow_texture);
        ATexture arrowTexture = getTextureManager().addTexture(new Texture("arrow_texture", bitmap));

        for (int i = 0; i < n; i++) {
            // The first arrow gets 1.28 as its second argument and every later one gets 2; each
            // also receives its index.
            arrows.add(new Arrow(this, i == 0 ? 1.28f : 2f, arrowTexture, i));
        }
    }

    public void updateArrows(ArrayList<Arrow.ArrowData> arrowList) {

        // Arrows beyond the size of arrowList are hidden; for example, with four arrows and two
        // entries, arrows 2 and 3 are hidden, and a null list hides all four.
        for (int i = 0; i < arrows.size(); i++) {
            Arrow a = arrows.get(i);

            if (arrowList != null && i < arrowList.size()) {
                if (!a.isVisible()) {
                    a.setVisible(true);
                }
                a.setData(arrowList.get(i));
            } else {
                a.setVisible(false);
            }
        }
    }

    /**
     * Brings the displayed labels in line with the given list: stale labels are removed first,
     * then each model is loaded, refreshed or left alone.
     */
    public void setModels(ArrayList<VEBaseMarkerViewModel> models) {

        for (final VEBaseMarkerViewModel label : labels.keySet()) {
            // Membership uses the models' equals, the same test the map and loading list rely on.
            if (!models.contains(label)) {

                synchronized (lock) {

                    IAnimatedObject labelAnim = labels.get(label);

                    if (labelAnim != null) {

                        // The label is animated out and removed from the scene, while the map
                        // entry goes away at once, so a model that reappears starts a fresh load.
                        labelAnim.animateOutAndRemove();
                        labels.remove(label);

                    }

                }

            }
        }

        for (VEBaseMarkerViewModel model : models) {

            synchronized (lock) {
                if (!labels.containsKey(model)) {

                    // don't start a second load for a model whose label is still loading
                    if (!loading.contains(model)) {
                        addLabel(model);
                    }

                } else {

                    // update label if the model has changed
                    if (model.dirty) {
                        // The dirty flag is only read here, not reset.
                        IAnimatedObject label = labels.get(model);
                        label.update();
                        label.updateBitmap();
                    }
                }


            }


        }
    }

    /**
     * Unlike setModels, removes every label at once without an animation.
     */
    public void reset() {
        currentViewModelsAzimuth = Double.NaN;

        synchronized (lock) {
            for (VEBaseMarkerViewModel model : labels.keySet()) {
                IAnimatedObject label = labels.remove(model);
                if (label != null) {
                    label.remove();
                }
            }
        }
    }

    public void start() {
        startRendering();
    }

    public void stop() {
        // Labels are cleared before rendering stops, so a restart loads all labels again through
        // setModels.
        reset();
        stopRendering();
    }

    @Override
    public void onObjectPicked(final Object3D object) {
        if (object.getName() != null) {
            object.getName();
        }

        // Execute on main thread
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {

                // Only a hit on a Plane whose parent is a Label3D leads to a model; picks of any
                // other object do nothing.
                Object3D parent = object.getParent();

                VEBaseMarkerViewModel model = null;

                if (object instanceof Plane && parent != null && parent instanceof Label3D) {
                    Label3D label = (Label3D) parent;
                    model = label.getModel();
                }

                if (model != null) {
                    Item openGeoDbObject = model.object;
                    // The details screen is opened only for Point2 or EmptyItem items, with a fade
                    // transition when the context is an Activity.
                    if (openGeoDbObject instanceof Point2 || openGeoDbObject instanceof EmptyItem) {

                        Intent i = VEMarkerDetailsActivity.createIntent(getContext(), model.object);
                        getContext().startActivity(i);

                        if (getContext() instanceof Activity) {
                            Activity activity = (Activity) getContext();
                            int animation_in = android.R.anim.fade_in;
                            int animation_out = android.R.anim.fade_out;
                            activity.overridePendingTransition(animation_in, animation_out);
                        }
                    }
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
    }

    @Override
    public void onNoObjectPicked() {
        // Called when a tap hits no object.
        mTouchListener.onLabelNotTouched();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                // A first finger down starts a possible tap.
                activePointer = event.getPointerId(0);
                break;

            // ACTION_DOWN is 0, so this case equals the value getActionMasked reports when an
            // additional finger goes down.
            case MotionEvent.ACTION_DOWN | MotionEvent.ACTION_POINTER_1_DOWN:
                // The debug dialog needs debug options on and exactly three fingers down at once.
                if (UserSettings.getInstance().isDebugOptionEnabled() && event.getPointerCount() == 3) {
                    final DebugSettingsFragment f_dialog = new DebugSettingsFragment();
                    activity.getSupportFragmentManager().beginTransaction().add(f_dialog, "debug_dialog").commitAllowingStateLoss();
                    return true;
                }

                final int pointerIndex = event.getActionIndex();

                // Any second finger ends the tap; the event is consumed and the parent stopped
                // from intercepting only when the new pointer has the tracked id.
                if (event.getPointerId(pointerIndex) == activePointer) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    activePointer = INVALID_POINTER_ID;
                    return true;
                }

                activePointer = INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_CANCEL:
                activePointer = INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_UP:

                // A lift after an uninterrupted single-finger gesture is treated as a tap and
                // passed to the color picker at the lift position; the event is consumed either
                // way.
                if (activePointer != INVALID_POINTER_ID) {
                    mPicker.getObjectAt(event.getX(), event.getY());
                    activePointer = INVALID_POINTER_ID;
                }

                return true;


            default:
                return false;
        }

        return false;
    }

}
