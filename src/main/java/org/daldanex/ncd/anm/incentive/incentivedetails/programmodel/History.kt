package org.daldanex.ncd.anm.incentive.incentivedetails.programmodel

import incentivedata.RchMetrics
import incentivedata.SelfReportedMetrics
import incentivedata.TbMetricsPair

import o7.c_2

/**
 * Each metric group defaults to a new empty instance rather than null.
 */
class History {
    @c_2("tb_metrics")
    var tbMetrics: TbMetricsPair =
        TbMetricsPair()

    @c_2("self_reported_metrics")
    var selfReportedMetrics: SelfReportedMetrics =
        SelfReportedMetrics()

    @c_2("rch_metrics")
    var rchMetrics: RchMetrics =
        RchMetrics()
}
