package org.daldanex.ncd.anm.incentive.incentivedetails.programmodel

import o7.c_2

/**
 * Holds the incentive metrics under one key and defaults to an empty instance.
 */
class ProgramMetrics {@c_2("incentive_metrics")
var programIncentiveMatics: ProgramIncentiveMatics = ProgramIncentiveMatics()
}
