package app.callback

import nd.IncentiveDetail

/**
 * Callback for passing incentive sub-details and for reporting a chosen list position.
 */
interface ListCallback {
    fun setItems(incentiveId : Int, incentiveSubDetails : List<IncentiveDetail>)

    fun selectPosition(position : Int)
}
