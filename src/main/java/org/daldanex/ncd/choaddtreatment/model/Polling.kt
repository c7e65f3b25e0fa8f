/*
 * Polling retry settings: the retry gap defaults to 20000 and the retry cap to 3.
 */
package org.daldanex.ncd.choaddtreatment.model

data class Polling (
    var retryTimeGap: Int=20000,
    var maxRetry: Int=3
)
