/*
 * Root Gson model that reads ProgramIncentiveMatics from the incentive_metrics key.
 */
package org.daldanex.ncd.anm.incentive.incentivedetails.programmodel

import com.google.gson.annotations.SerializedName

class ProgramMetrics {@SerializedName("incentive_metrics")
var programIncentiveMatics: ProgramIncentiveMatics = ProgramIncentiveMatics()
}
