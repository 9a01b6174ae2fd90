/*
 * Stores one document's URL content under the OOI's offline directory as a retryable OfflineTask
 * step.
 */
package com.zendelix.showcase.offline;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.showcase.offline.OfflineDownload.DownloadState;

/**
 * Task that stores a document (e.g. a PDF) of a facility for offline use.
 */
public class OfflineDocumentTask extends OfflineTask {
    @NonNull private final Document document;

    public OfflineDocumentTask(@NonNull OAX oax, @NonNull OfflineMapsRepository repository, @NonNull String ooiId, @NonNull Document document) {
        super(oax, repository, ooiId);
        this.document = document;
    }

    @NonNull
    @Override
    public DownloadState execute() {
        // Without a URL, the step fails with no network call, and every later getState call fails
        // again.
        if (document.getUrl() == null) {
            return DownloadState.DOWNLOAD_FAILED;
        }
        // The file name comes from the document id, so document 7 is saved as document_7 and a
        // retry overwrites that file.
        return downloadFile(document.getUrl(), "document_" + document.getId());
    }
}
