/*
 * Stores the audio file of one image under the OOI's offline directory as a retryable OfflineTask
 * step.
 */
package com.zendelix.showcase.offline;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.showcase.offline.OfflineDownload.DownloadState;

/**
 * Task that stores the audio file of an image (audio guide) of an OOI for offline use.
 */
public class OfflineAudioTask extends OfflineTask {
    @NonNull private final Image image;

    public OfflineAudioTask(@NonNull OAX oax, @NonNull OfflineMapsRepository repository, @NonNull String ooiId, @NonNull Image image) {
        super(oax, repository, ooiId);
        this.image = image;
    }

    @NonNull
    @Override
    public DownloadState execute() {
        // Without audio info or an audio file, the step fails with no network call, and every
        // later getState call fails again.
        if (image.getAudioInfo() == null || image.getAudioInfo().getAudioFile() == null) {
            return DownloadState.DOWNLOAD_FAILED;
        }
        // The file name comes from the image id, so image 42 is saved as audio_42 and a retry
        // overwrites the same file.
        return downloadFile(image.getAudioInfo().getAudioFile(), "audio_" + image.getId());
    }
}
