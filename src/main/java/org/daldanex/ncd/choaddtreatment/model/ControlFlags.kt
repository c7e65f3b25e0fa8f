/*
 * Sync and registration flags inside ConfigAPIResponse; the string flags default to empty and the
 * booleans to false.
 */
package org.daldanex.ncd.choaddtreatment.model

data class ControlFlags (
    var sync_blocked: String?="",
    var fts_enforced:Boolean=false,
    var version_enforced:String?="",
    var registration_required:Boolean=false,
    var after_incr:Boolean=false,
    var thresholdForConsent:Int=0
)
