package incentivedata

/**
 * The RCH metric group of an incentive period (History and Latest, key rch_metrics). No screen
 * reads any of its values yet, so it holds none.
 */
class RchMetrics
