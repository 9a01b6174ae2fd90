/*
 * Base of one retryable download step tied to an OOI: subclasses implement execute, and getState
 * runs it. Only a success is cached, so later calls return at once, while a failure or
 * cancellation runs execute again and raises the attempt count. downloadFile gives subclasses a
 * shared way to store a URL's content in the OOI's directory.
 */
package com.zendelix.showcase.offline;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.showcase.offline.OfflineDownload.DownloadState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One step of saving an OOI offline. Each {@link #getState()} call runs the step again until it
 * succeeded and counts the attempts.
 */
public abstract class OfflineTask {
    @NonNull protected final OAX oax;
    @NonNull protected final OfflineMapsRepository repository;
    @NonNull protected final String ooiId;
    /**
     * This stays null until the first getState call.
     */
    private DownloadState state;
    private int attempts;

    public OfflineTask(@NonNull OAX oax, @NonNull OfflineMapsRepository repository, @NonNull String ooiId) {
        this.oax = oax;
        this.repository = repository;
        this.ooiId = ooiId;
    }

    @NonNull
    public abstract DownloadState execute();

    public DownloadState getState() {
        // For example, fail, fail, succeed leaves attempts at 3, and further calls return the
        // success without incrementing it.
        if (state != DownloadState.DOWNLOAD_SUCCESS) {
            attempts++;
            state = execute();
        }
        return state;
    }

    public int getAttempts() {
        return attempts;
    }

    /** Directory of the files saved for the OOI. */
    public static File offlineDir(android.content.Context context, String ooiId) {
        // For OOI id x1 this is the offline/x1 folder inside the app's private files directory.
        return new File(context.getFilesDir(), "offline/" + ooiId);
    }

    /** Saves the content of the url as file name in the OOI's offline directory. */
    protected DownloadState downloadFile(String url, String name) {
        File dir = offlineDir(oax.getContext(), ooiId);
        // mkdirs also creates missing parents, and an existing directory skips creation.
        if (!dir.exists() && !dir.mkdirs()) {
            return DownloadState.DOWNLOAD_FAILED;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Integer division keeps codes 200 to 299; a 304 or a 404 counts as a failure.
            if (connection.getResponseCode() / 100 != 2) {
                return DownloadState.DOWNLOAD_FAILED;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(new File(dir, name))) {
                byte[] buffer = new byte[8192];
                int read;
                // The loop ends when read returns -1 at end of stream.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            return DownloadState.DOWNLOAD_SUCCESS;
        } catch (IOException | IllegalArgumentException e) {
            return DownloadState.DOWNLOAD_FAILED;
        } finally {
            // The connection is released on every path, including the early non-2xx return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
