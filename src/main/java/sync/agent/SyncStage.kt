package sync.agent

/**
 * Labels name the data preparation stage; zipCsvsToBase64 reports BASE_64_CONVERSION.
 */
enum class SyncStage(val label: String) {
    CSV_GENERATION("CSV Generation"),
    DATA_ZIPPING("Data zipping"),
    BASE_64_CONVERSION("Base64 conversion"),
    /** Unzipping pulled data; its label is the error code SyncDialogManager shows as a pull error. */
    UNZIP("3031")
}
