/*
 * Date and user ID strings plus six integer readings; no defaults.
 */
package org.daldanex.ncd.choaddtreatment.model

data class ShowHistoryModel(var date:String, var userID:String,var sys1:Int,var diast1:Int,var sys2:Int,var diast2:Int,var bpm:Int,var rbs:Int)
