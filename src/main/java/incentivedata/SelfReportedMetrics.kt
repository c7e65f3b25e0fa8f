package incentivedata

/**
 * The self-reported metric group of an incentive period (History and Latest, key
 * self_reported_metrics). No screen reads any of its values yet, so it holds none.
 */
class SelfReportedMetrics
