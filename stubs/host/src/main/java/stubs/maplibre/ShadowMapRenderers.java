// Stand-in for MapLibre's GL render surfaces: no GL thread or EGL; the surface reports itself created on the main looper.
package stubs.maplibre;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import com.mapbox.mapboxsdk.maps.renderer.MapRenderer;
import com.mapbox.mapboxsdk.maps.renderer.glsurfaceview.GLSurfaceViewMapRenderer;
import com.mapbox.mapboxsdk.maps.renderer.glsurfaceview.MapboxGLSurfaceView;
import com.mapbox.mapboxsdk.maps.renderer.textureview.TextureViewMapRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ShadowMapRenderers {
    static void surfaceCreated(MapRenderer renderer) {
        new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(renderer, "onSurfaceCreated",
                ClassParameter.from(javax.microedition.khronos.opengles.GL10.class, null),
                ClassParameter.from(javax.microedition.khronos.egl.EGLConfig.class, null)));
    }

    @Implements(value = GLSurfaceViewMapRenderer.class, isInAndroidSdk = false)
    public static class GLSurface {
        @RealObject private GLSurfaceViewMapRenderer real;

        @Implementation protected void __constructor__(Context context, MapboxGLSurfaceView view, String fontFamily) { surfaceCreated(real); }

        @Implementation protected void onStart() { }

        @Implementation protected void onStop() { }

        @Implementation protected void requestRender() { }

        /**
         * Queued events are dropped without running, whereas MapLibre runs each one on its GL
         * thread; the texture renderer below does the same.
         */
        @Implementation protected void queueEvent(Runnable event) { }
    }

    @Implements(value = TextureViewMapRenderer.class, isInAndroidSdk = false)
    public static class Texture {
        @RealObject private TextureViewMapRenderer real;

        @Implementation protected void __constructor__(Context context, TextureView view, String fontFamily, boolean translucent) { surfaceCreated(real); }

        @Implementation protected void onStart() { }

        @Implementation protected void onStop() { }

        @Implementation protected void onDestroy() { }

        @Implementation protected void requestRender() { }

        @Implementation protected void queueEvent(Runnable event) { }

        @Implementation protected boolean isTranslucentSurface() { return false; }
    }
}
