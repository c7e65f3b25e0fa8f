/*
 * Gson model pairing one Latest snapshot with a list of History entries and the date read from
 * total_calc_date.
 */
package org.daldanex.ncd.anm.incentive.incentivedetails.programmodel

import app.incentive.model.NcdIncentiveData

import com.google.gson.annotations.SerializedName

class ProgramIncentiveMatics {

    var latest: Latest =
        Latest()
    var history: MutableList<History> = ArrayList()

    /**
     * Being transient, this field is skipped when Gson reads or writes JSON, so only code sets it.
     */
    @Transient
    var ncdIncentiveData: NcdIncentiveData =
        NcdIncentiveData()

    @SerializedName("total_calc_date")
    val incentiveUpdatedDate: String = ""
}
