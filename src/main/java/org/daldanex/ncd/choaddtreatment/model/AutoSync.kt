/*
 * Holds the auto-sync frequency from the config, which defaults to 0.
 */
package org.daldanex.ncd.choaddtreatment.model

data class AutoSync (
    var frequency: Int=0
)
