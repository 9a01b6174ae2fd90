/*
 * Static stream helpers built on copyStream, which moves bytes in 8192-byte chunks for the file,
 * byte-array and clone helpers. The Uri helpers open content through the Context's ContentResolver
 * and report failure as null instead of throwing. Input streams passed in are left open for the
 * caller, and getBytesFromUri closes only the stream it opens itself.
 */
package com.zendelix.sdk.api.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    private static final int BUFFER_SIZE = 8192;

    private StreamUtils() {
    }

    public static void copyStream(@NonNull InputStream inputStream, @NonNull OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // read returns -1 only at end of stream, and only the bytes actually read are written. For
        // example, a 10000-byte source gives one write of 8192 bytes and then one of 1808.
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    public static void writeStreamToFile(@NonNull InputStream inputStream, @NonNull File file) throws IOException {
        File parent = file.getParentFile();
        // Missing parent directories are created first, and a failed mkdirs throws before any file
        // is opened. A file with no parent skips this step.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create directory " + parent);
        }
        // Passing false truncates any existing file. try-with-resources closes the output even
        // when copying fails, but the input stays open.
        try (OutputStream outputStream = new FileOutputStream(file, false)) {
            copyStream(inputStream, outputStream);
            outputStream.flush();
        }
    }

    @NonNull
    public static byte[] getBytesFromStream(@NonNull InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copyStream(inputStream, outputStream);
        return outputStream.toByteArray();
    }

    @NonNull
    public static InputStream cloneStream(@NonNull InputStream inputStream) throws IOException {
        // The whole source is read into memory, so the source ends up consumed while the returned
        // copy can be read again; memory use grows with the stream's size.
        return new ByteArrayInputStream(getBytesFromStream(inputStream));
    }

    @Nullable
    public static InputStream getStreamFromUri(@NonNull Context context, @Nullable Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            // openInputStream can throw FileNotFoundException, which is an IOException, or
            // SecurityException, and both are turned into null here.
            return context.getContentResolver().openInputStream(uri);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static byte[] getBytesFromUri(@NonNull Context context, @Nullable Uri uri) {
        InputStream inputStream = getStreamFromUri(context, uri);
        if (inputStream == null) {
            return null;
        }
        try {
            return getBytesFromStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after a failed read as well, so the stream opened above is closed on every
            // path.
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Compresses the bitmap as PNG; with recycle set the bitmap is recycled afterwards.
     */
    @NonNull
    public static InputStream bitmapAsInputStream(@NonNull Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        if (recycle) {
            bitmap.recycle();
        }
        return new ByteArrayInputStream(outputStream.toByteArray());
    }
}
