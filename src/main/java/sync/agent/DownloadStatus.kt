/*
 * Lists the stages and outcomes of a data download, each paired with a user-facing status message.
 */
package sync.agent

enum class DownloadStatus(val label: String) {
    REQUEST_INITIATED("Request initiated"),
    DATA_PREPARED("Data has been prepared. Download will begin shortly..."),
    DOWNLOADING_DATA("Downloading the data..."),
    DOWNLOAD_FAILURE("Data download failed"),
    DOWNLOAD_SUCCESS("Data downloaded successfully"),
    UNEXPECTED_SYNC_FAILURE("Sync failed due to an unexpected error"),
}
