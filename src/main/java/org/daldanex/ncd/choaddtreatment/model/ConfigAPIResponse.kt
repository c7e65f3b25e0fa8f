/*
 * Config response model grouping polling, bucket sizes, sync, thresholds and control flags; every
 * field has a default, so a no-argument instance is complete.
 */
package org.daldanex.ncd.choaddtreatment.model

data class ConfigAPIResponse (
    var polling: Polling=Polling(),
    var incrementalDataBucketSize: Int=500,
    var metadataBucketSize: Int=50,
    var maxPreparationRounds: Int=5,
    var autoSync: AutoSync=AutoSync(),
    var threshold: Threshold=Threshold(),
    var controlFlags: ControlFlags=ControlFlags(),
    var incr_type: Int=-1,
    var location_lut: String?=""
)
