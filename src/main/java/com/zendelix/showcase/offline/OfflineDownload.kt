package com.zendelix.showcase.offline

/** Results of offline download steps. */
object OfflineDownload {
    enum class DownloadState { DOWNLOAD_SUCCESS, DOWNLOAD_FAILED, DOWNLOAD_CANCELLED }
}
