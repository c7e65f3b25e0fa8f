package org.daldanex.ncd.anm.incentive.incentivedetails.programmodel

import incentivedata.NcdIncentiveData

import o7.c_2

class ProgramIncentiveMatics {

    var latest: Latest =
        Latest()
    var history: MutableList<History> = ArrayList()

    @Transient
    var ncdIncentiveData: NcdIncentiveData =
        NcdIncentiveData()

    @c_2("total_calc_date")
    val incentiveUpdatedDate: String = ""
}
