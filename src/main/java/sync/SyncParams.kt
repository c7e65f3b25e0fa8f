/*
 * Holds tuning values for a sync run: retry gap and limit, preparation round cap, location lookup
 * string, bucket sizes, mode, an fts flag, a table-to-columns map and a skip count. As with
 * SyncConfig, only the nested Builder reaches the private constructor.
 */
package sync

/**
 * Param for sync: retry time gap, locationLUT, med data bucket size, inc data bucket size
 */
class SyncParams private constructor(
    val retryTimeGap: Long,
    val maxRetry: Long,
    val maxPreparationRounds: Int,
    val locationLUT: String?,
    val metaDataBucketSize: Int,
    val incrementalDataBucketSize: Int,
    val syncMode: String,
    val isFts: Boolean,
    val updatedTablesAndColumnsToFetch: HashMap<String, String>,
    val skipCount: Int
) {
    /**
     * The builder's fts value becomes isFts on the result; locationLUT is the only nullable value.
     */
    class Builder(
        private val retryTimeGap: Long,
        private val maxRetry: Long,
        private val maxPreparationRounds: Int,
        private val locationLUT: String?,
        private val metaDataBucketSize: Int,
        private val incrementalDataBucketSize: Int,
        private val syncMode: String,
        private val fts: Boolean,
        private val updatedTablesAndColumnsToFetch: HashMap<String, String>,
        private val skipCount: Int
    ) {
        fun build() = SyncParams(
            retryTimeGap,
            maxRetry,
            maxPreparationRounds,
            locationLUT,
            metaDataBucketSize,
            incrementalDataBucketSize,
            syncMode,
            fts,
            updatedTablesAndColumnsToFetch,
            skipCount
        )
    }
}
