/*
 * Renderer base that schedules model loading itself. The constructor uses reflection to reach
 * Renderer's loader-thread and callback maps and the constructor of its nested ModelRunnable
 * class. loadModel then builds a runnable with a fresh id, records the runnable and its callback
 * under that id, and runs it on the loader executor. The id counter is static and is reset to zero
 * whenever a renderer is built.
 */
package com.zendelix.skyline.main.opengl;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.rajawali3d.loader.ALoader;
import org.rajawali3d.loader.async.IAsyncLoaderCallback;
import org.rajawali3d.renderer.Renderer;

public abstract class FixedRenderer extends Renderer {

    private static AtomicInteger ID_INDEX = new AtomicInteger(0);

    private SparseArray<Runnable> mLoaderThreads;
    private SparseArray<IAsyncLoaderCallback> mLoaderCallbacks;

    private Constructor<?> runnableConstructor;

    public FixedRenderer(Context context) {
        super(context);
        ID_INDEX.set(0);
        try {
            // Two getSuperclass steps reach Renderer only when the runtime class extends this
            // class directly.
            Class<?> PickerClass = this.getClass().getSuperclass().getSuperclass();
            Field thread = PickerClass.getDeclaredField("mLoaderThreads");
            thread.setAccessible(true);
            mLoaderThreads = (SparseArray) thread.get(this);

            Field threads = PickerClass.getDeclaredField("mLoaderCallbacks");
            threads.setAccessible(true);
            mLoaderCallbacks = (SparseArray) threads.get(this);

            runnableConstructor = Class.forName("org.rajawali3d.renderer.Renderer$ModelRunnable").getDeclaredConstructors()[0];
            runnableConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTouchEvent(MotionEvent event) {
    }

    public void onOffsetsChanged(float xOffset, float yOffset,
                                 float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
    }

    @Override
    public ALoader loadModel(ALoader modelToLoad, IAsyncLoaderCallback callback, int modelType) {
        modelToLoad.setTag(modelType);
        try {
            // The lock keeps id creation and both map writes together, so each id is paired with
            // its runnable and callback.
            synchronized (ID_INDEX) {
                int id = ID_INDEX.incrementAndGet();
                Runnable thread = (Runnable) runnableConstructor
                        .newInstance(this, modelToLoad, id);

                mLoaderThreads.put(id, thread);
                mLoaderCallbacks.put(id, callback);

                mLoaderExecutor.execute(thread);
            }
        } catch (Exception e) {
            // Any reflection or execution failure is reported through the callback's failure
            // method instead of being thrown, and the loader is still returned.
            callback.onModelLoadFailed(modelToLoad);
        }

        return modelToLoad;
    }
}
