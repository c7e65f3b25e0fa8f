/*
 * Orders screening records so that records whose workflow action id is in a fixed priority set
 * come before all others. Among priority records, the later form_date comes first; ties, or a
 * missing form_date on either record, fall back to the later created_time. Among other records,
 * program ids are compared in descending order, then workflow action ids descending. getComparator
 * hands out one shared comparator instance.
 */
@file:JvmName("ScreeningSorter")

package individual.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.daldanex.ncd.common.ormlite.screening

/**
 * Membership is an exact string match on workflow_action_id.id.
 */
private var priorityWorkflowIds = hashSetOf(
        "3106",
        "3210",
        "3211",
        "3212",
        "3214",
        "3215",
        "3257",
        "3258",
        "3259",
        "3260",
        "3261",
        "3293",
        "3304",
        "3404",
        "3504"
)

/**
 * A new formatter is built on every call, so each comparison parses both created_time values
 * again. A string not in this pattern makes parse throw ParseException.
 */
fun parseDate(dateValue: String): Date = SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss",
        Locale.ENGLISH
)
        .parse(dateValue)!!


private val screeningComparator = Comparator<screening> { s1, s2 ->
    when {
        priorityWorkflowIds.contains(s1.workflow_action_id.id) &&
                priorityWorkflowIds.contains(s2.workflow_action_id.id).not() -> -1

        priorityWorkflowIds.contains(s1.workflow_action_id.id).not() &&
                priorityWorkflowIds.contains(s2.workflow_action_id.id) -> 1

        priorityWorkflowIds.contains(s1.workflow_action_id.id) &&
                priorityWorkflowIds.contains(s2.workflow_action_id.id) -> {
            // Only when both records have a form_date does it decide the order. Otherwise only
            // created_time is used.
            if (s1.form_date != null && s2.form_date != null) {
                when {
                    s1.form_date.after(s2.form_date) -> -1
                    s1.form_date.before(s2.form_date) -> 1
                    else -> {
                        when {
                            parseDate(s1.created_time)
                                    .after(parseDate(s2.created_time))
                            -> -1

                            parseDate(s1.created_time)
                                    .before(parseDate(s2.created_time))
                            -> 1

                            else -> 0
                        }
                    }
                }
            } else {
                when {
                    parseDate(s1.created_time)
                            .after(parseDate(s2.created_time))
                    -> -1

                    parseDate(s1.created_time)
                            .before(parseDate(s2.created_time))
                    -> 1

                    else -> 0
                }
            }
        }

        else -> {
            // split always returns at least one element. With a '-' in both ids, the second
            // segments are compared; with a '-' in only one, its second segment is compared to
            // the other whole id; otherwise the whole strings are. s2 comes first in each
            // comparison, so larger values sort earlier.
            val programIds1 = s1.program_id.split("-")
            val programIds2 = s2.program_id.split("-")
            // Segments compare as strings, not numbers: with s2 "9" and s1 "10", s2.compareTo(s1)
            // is positive, so "9" sorts first.
            val programComparison = if (programIds2.size > 1 && programIds1.size > 1) {
                programIds2[1].compareTo(programIds1[1])
            } else if (programIds2.size > 1 && programIds1.size == 1) {
                programIds2[1].compareTo(s1.program_id)
            } else if (programIds2.size == 1 && programIds1.size > 1) {
                s2.program_id.compareTo(programIds1[1])
            } else {
                s2.program_id.compareTo(s1.program_id)
            }

            if (programComparison == 0) {
                // s2 minus s1 puts the larger numeric id first: s1 3200 and s2 3300 give 100, so
                // s1 sorts after s2. A non-numeric id makes toInt throw.
                s2.workflow_action_id.id.toInt() - s1.workflow_action_id.id.toInt()
            } else {
                programComparison
            }
        }
    }
}

fun getComparator(): Comparator<screening> {
    return screeningComparator
}
