/*
 * Contract for delivering an incentive's detail list and a selected position.
 */
package app.callback

import app.incentive.model.IncentiveDetail

interface ListCallback {
    fun setItems(incentiveId : Int, incentiveSubDetails : List<IncentiveDetail>)

    fun selectPosition(position : Int)
}
