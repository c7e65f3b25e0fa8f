/*
 * Couples a growable query text with nested rows of values to insert.
 */
package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep

@Keep
data class QueryAndData(val query :StringBuffer,  val dataToInsert: MutableList<MutableList<Any>>)
