/*
 * Gson model with the same three metric keys as History, held once as
 * ProgramIncentiveMatics.latest; each field starts as a new empty object.
 */
package org.daldanex.ncd.anm.incentive.incentivedetails.programmodel

import incentivedata.RchMetrics
import incentivedata.SelfReportedMetrics
import incentivedata.TbMetricsPair

import com.google.gson.annotations.SerializedName

class Latest {
    @SerializedName("tb_metrics")
    var tbMetrics: TbMetricsPair =
        TbMetricsPair()

    @SerializedName("self_reported_metrics")
    var selfReportedMetrics: SelfReportedMetrics = SelfReportedMetrics()

    @SerializedName("rch_metrics")
    var rchMetrics: RchMetrics =
        RchMetrics()
}
