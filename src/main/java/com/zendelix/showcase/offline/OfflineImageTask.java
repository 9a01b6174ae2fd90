/*
 * Downloads one image of an item, given by its id, through the offline maps repository, blocking
 * until the call returns, and reports DOWNLOAD_FAILED on a null result or DOWNLOAD_SUCCESS
 * otherwise.
 */
package com.zendelix.showcase.offline;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.showcase.offline.OfflineDownload.DownloadState;

public class OfflineImageTask extends OfflineTask {
    /**
     * Image passed to the repository together with ooiId.
     */
    @NonNull private final Image image;

    public OfflineImageTask(@NonNull OAX oax, @NonNull OfflineMapsRepository repository, @NonNull String ooiId, @NonNull Image image) {
        super(oax, repository, ooiId);
        this.image = image;
    }

    @NonNull
    @Override
    public DownloadState execute() {
        Image downloadedImage = repository.relatedOois().downloadImage(ooiId, image).sync();
        if (downloadedImage == null) {
            return DownloadState.DOWNLOAD_FAILED;
        }
        return DownloadState.DOWNLOAD_SUCCESS;
    }
}
