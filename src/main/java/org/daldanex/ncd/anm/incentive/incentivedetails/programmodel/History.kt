/*
 * Gson model holding one set of TB, self-reported and RCH metrics under snake_case keys;
 * ProgramIncentiveMatics keeps a list of these entries.
 */
package org.daldanex.ncd.anm.incentive.incentivedetails.programmodel

import incentivedata.RchMetrics
import incentivedata.SelfReportedMetrics
import incentivedata.TbMetricsPair

import com.google.gson.annotations.SerializedName

class History {
    @SerializedName("tb_metrics")
    var tbMetrics: TbMetricsPair =
        TbMetricsPair()

    @SerializedName("self_reported_metrics")
    var selfReportedMetrics: SelfReportedMetrics =
        SelfReportedMetrics()

    @SerializedName("rch_metrics")
    var rchMetrics: RchMetrics =
        RchMetrics()
}
