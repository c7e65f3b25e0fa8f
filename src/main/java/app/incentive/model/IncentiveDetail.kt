package app.incentive.model

/**
 * One self-reported incentive figure as entered on a tab (numerator and denominator as typed) and
 * the day it was entered; handed to ListCallback.setItems.
 */
class IncentiveDetail {
    var numerator: String? = null
    var denominator: String? = null
    var entryDate: String? = null
}
