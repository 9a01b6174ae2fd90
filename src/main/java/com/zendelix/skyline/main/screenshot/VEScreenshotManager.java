/*
 * Builds a screenshot of the skyline screen and hands it on. takeScreenshot reads the frame just
 * drawn by GL, turns it upright as the label layer, and asks the camera view for a snapshot on a
 * canvas over a new result bitmap. Whether that snapshot succeeds or fails, the labels are then
 * drawn on the canvas and save writes the result as a JPEG to the pictures collection, then opens
 * a share chooser. The title holds the user position and the true-north azimuth, and it names both
 * the stored image and the chooser.
 */
package com.zendelix.skyline.main.screenshot;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zendelix.skyline.main.VECameraView;
import com.zendelix.skyline.orientationProvider.SkylineAbstractOrientationProvider;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import rx.functions.Action1;

/**
 * Screenshot of the skyline: the camera frame with the rendered labels on top, saved to the
 * pictures collection and offered for sharing.
 */
public class VEScreenshotManager {

    /** Must run on the GL thread right after a frame was drawn. */
    public static void takeScreenshot(final Context context, GL10 gl, final int width, final int height, VECameraView cameraView,
                                      final Location userPos, SkylineAbstractOrientationProvider orientationProvider, Float fov) {
        // Four bytes per RGBA pixel, so 1080 x 1920 needs 8,294,400 bytes; glReadPixels writes
        // into this direct buffer in native byte order.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
        Bitmap gl_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        gl_bitmap.copyPixelsFromBuffer(buffer);
        Matrix flip = new Matrix();
        // GL rows start at the bottom of the frame, so this vertical flip puts the labels the
        // right way up.
        flip.preScale(1, -1);
        final Bitmap labels = Bitmap.createBitmap(gl_bitmap, 0, 0, width, height, flip, false);
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        // Reads as "Skyline lat,lon degrees", with five decimals per coordinate and the azimuth
        // rounded to whole degrees; without a position the coordinate part is empty. Locale.US
        // keeps a decimal point whatever the device language.
        final String title = String.format(Locale.US, "Skyline %s %.0f°",
            userPos != null ? String.format(Locale.US, "%.5f,%.5f", userPos.getLatitude(), userPos.getLongitude()) : "",
            Math.toDegrees(orientationProvider.getTrueNorthAzimuth()));
        cameraView.takeSnapshot(canvas, width, height).subscribe(new Action1<Bitmap>() {
            @Override
            public void call(Bitmap camera) {
                // Labels are drawn after the snapshot so they lie on top; the error path does the
                // same, so a failed camera snapshot still saves the labels.
                canvas.drawBitmap(labels, 0, 0, null);
                save(context, result, title);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                canvas.drawBitmap(labels, 0, 0, null);
                save(context, result, title);
            }
        });
    }

    private static void save(Context context, Bitmap bitmap, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "skyline_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // A null uri means no entry was created, and then nothing is written or shared.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            return;
        // A failure while writing returns early, so no chooser opens for an incomplete image.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read grant lets the chosen app open the content uri; NEW_TASK allows starting from a
        // context that is not an activity.
        context.startActivity(Intent.createChooser(share, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
