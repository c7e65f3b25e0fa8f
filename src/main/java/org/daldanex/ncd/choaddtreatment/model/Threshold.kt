/*
 * Three mutable integer limits, each with a default so any argument may be omitted.
 */
package org.daldanex.ncd.choaddtreatment.model

data class Threshold(
    var maxSize: Int = 100,
    var maxWarn: Int = 100000,
    var maxDays: Int = 5
)
