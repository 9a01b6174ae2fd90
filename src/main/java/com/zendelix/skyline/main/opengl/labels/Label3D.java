/*
 * The base scene object for a marker label, owning the textured plane, its texture and an optional
 * debug point. updateBitmap draws the label view into a new bitmap on the computation scheduler
 * and parks it in an atomic slot. render() picks it up on the next frame and uploads it into the
 * texture. Fade animations drive the texture's influence, and the exit fade ends by calling
 * remove(), which unregisters picking, detaches the label from the scene and frees the texture and
 * materials. Subclasses must assign plane and texture before any of these run.
 */
package com.zendelix.skyline.main.opengl.labels;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.zendelix.skyline.debugsettings.DebugSettings;
import com.zendelix.skyline.main.VELabelView;
import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.main.viewmodels.VERouteWaypointMarkerViewModel;

import org.rajawali3d.Object3D;
import org.rajawali3d.animation.Animation;
import org.rajawali3d.animation.IAnimationListener;
import org.rajawali3d.materials.Material;
import org.rajawali3d.scene.Scene;

import rx.functions.Action1;

import org.rajawali3d.math.Matrix4;

import rx.Subscriber;
import rx.Observable;

import rx.schedulers.Schedulers;

import org.rajawali3d.materials.textures.Texture;

import java.util.concurrent.atomic.AtomicReference;

public class Label3D extends Object3D implements IAnimatedObject {


    /**
     * Cleared by remove(); it gates both queuing and applying bitmaps, so a bitmap that finishes
     * after removal is dropped.
     */
    public boolean attached;
    public Texture texture;
    protected final RJRenderer renderer;
    protected Object3D plane;
    protected Object3D dbgPoint = null;
    protected Material dbgPointMaterial = null;
    protected final VEBaseMarkerViewModel model;
    /**
     * Holds only the latest finished bitmap, so a newer bitmap replaces one that has not been
     * applied yet.
     */
    private final AtomicReference<Bitmap> pendingBitmap = new AtomicReference<>();

    public Label3D(RJRenderer renderer, VEBaseMarkerViewModel model) {
        this.model = model;
        this.renderer = renderer;
    }

    public static void applyTextureBitmap(Label3D label, Bitmap bitmap) {
        label.setTextureBitmap(bitmap);
    }

    private void removeTexture() {
        Material material = plane.getMaterial();

        // Runs only when the material holds a texture, so the manager and the material are only
        // touched when there is something to remove.
        if (material != null && material.getTextureList().size() > 0) {
            renderer.getTextureManager().removeTexture(texture);
            material.removeTexture(texture);
        }
    }

    private void setTextureBitmap(Bitmap bitmap) {
        try {
            texture.setBitmap(bitmap);
            Material material = this.plane.getMaterial();

            // The first bitmap attaches the texture to the material; later bitmaps re-upload it
            // through the texture manager.
            if (material.getTextureList().size() == 0) {
                material.addTexture(texture);
            } else {
                renderer.getTextureManager().replaceTexture(texture);
            }
        } catch (Exception e) {
            removeTexture();
            e.printStackTrace();
        }
    }

    @Override
    public void addToScene(Scene scene) {
        scene.addChild(this);
    }

    @Override
    public void animateIn() {
        // Fades from 0 to 1 over 400 ms; influence is set to 0 first so the label does not show at
        // full strength before the first animation step.
        TransparencyAnimation3D labelAlphaAnim = new TransparencyAnimation3D(texture, 0, 1);
        labelAlphaAnim.setTransformable3D(this);
        labelAlphaAnim.setDurationMilliseconds(400);
        texture.setInfluence(0.0f);
        renderer.getCurrentScene().registerAnimation(labelAlphaAnim);
        labelAlphaAnim.registerListener(new IAnimationListener() {
            @Override
            public void onAnimationUpdate(Animation animation, double interpolatedTime) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Unregisters the animation once it ends so the scene stops holding it.
                renderer.getCurrentScene().unregisterAnimation(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        labelAlphaAnim.play();
    }

    @Override
    public void animateOutAndRemove() {
        final TransparencyAnimation3D labelAlphaAnim = new TransparencyAnimation3D(texture, 1, 0);
        labelAlphaAnim.setDurationMilliseconds(400);
        labelAlphaAnim.setTransformable3D(this);
        labelAlphaAnim.registerListener(new IAnimationListener() {
            @Override
            public void onAnimationUpdate(Animation animation, double interpolatedTime) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The label is removed only after the fade-out finishes, and only then is the
                // animation unregistered.
                remove();
                renderer.getCurrentScene().unregisterAnimation(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        renderer.getCurrentScene().registerAnimation(labelAlphaAnim);
        labelAlphaAnim.play();
    }

    public VEBaseMarkerViewModel getModel() {
        return model;
    }

    public Bitmap makeBitmap() {

        VELabelView v = new VELabelView(renderer.getContext());
        v.setName(model.titleString, model.subTitleString);
        // The bitmap size comes from the model, and both dimensions must be positive or
        // createBitmap throws.
        Bitmap b = Bitmap.createBitmap(model.viewBitmapWidth, model.viewBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c, model, this);
        // Clearing the dirty flag records that the model's current state has been drawn.
        model.dirty = false;
        return b;
    }

    @Override
    public void remove() {
        attached = false;
        // The plane's material is read after removeTexture, so the plane must still be assigned at
        // this point.
        renderer.getPicker().unregisterObject(plane);
        renderer.getCurrentScene().removeChild(this);
        removeTexture();
        renderer.removeMaterial(plane.getMaterial());
        renderer.removeMaterial(getMaterial());

        // The debug point exists only if the debug setting was on at construction.
        if (dbgPoint != null) {
            renderer.getCurrentScene().removeChild(dbgPoint);
            renderer.removeMaterial(dbgPointMaterial);
        }
    }

    @Override
    public void render(org.rajawali3d.cameras.Camera camera, Matrix4 projMatrix, Matrix4 vMatrix, Matrix4 parentMatrix, Material material) {
        // getAndSet consumes the slot, so each bitmap is applied at most once and only on the
        // render path.
        Bitmap pending = pendingBitmap.getAndSet(null);
        if (pending != null && attached) {
            applyTextureBitmap(this, pending);
        }
        // During a screenshot, waypoint markers are skipped unless the debug setting allows
        // arrows.
        if (renderer.getScreenshot() && this.model instanceof VERouteWaypointMarkerViewModel) {
            if (!DebugSettings.getInstance().getVEShowArrowInScreenshot()) {
                return;
            }
        }
        super.render(camera, projMatrix, vMatrix, parentMatrix, material);
    }

    /**
     * Does nothing here; subclasses override it to reposition the label.
     */
    @Override
    public void update() {
    }

    @Override
    public void updateBitmap() {
        // Each call creates a new observable; makeBitmap and the subscriber both run on the
        // computation scheduler.
        Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> em) {
                em.onNext(makeBitmap());
                em.onCompleted();
            }
        }).subscribeOn(Schedulers.computation())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        // attached is checked again because the label may have been removed while
                        // the bitmap was drawing.
                        if (attached && bitmap != null) {
                            pendingBitmap.set(bitmap);
                        }
                    }
                });
    }


}
