/*
 * Supplies screening data to the UI as LiveData: a one-row report of counts for the current
 * subcenter, built from a raw SQLite query, and three ORMLite queries over one individual's health
 * records and screenings. Every load method runs its query synchronously on the calling thread and
 * stores the result with setValue in a LiveData field created on first use. It then returns that
 * same LiveData object, so repeated calls push new values to observers already attached instead of
 * creating new streams. Because setValue is used, these methods have to be called on the main
 * thread.
 */
package screening.viewmodel

import android.app.Application
import android.database.Cursor

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import java.text.SimpleDateFormat
import java.util.Date

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.common.ormlite.health_record
import org.daldanex.ncd.common.ormlite.individual
import org.daldanex.ncd.common.ormlite.screening

import app.util.AppHelper

/**
 * Holds one lazily created LiveData per kind of result. Each field stays null until its load
 * method first runs and is never reset, so one instance serves every later call for the life of
 * the ViewModel.
 */
class ScreeningViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Latest summary cursor. The cursor it replaces is closed on reload, so observers must not
     * keep reading an earlier cursor once a new value arrives.
     */
    private var summaryCursor : MutableLiveData<Cursor>? = null
    /**
     * Shared by every loadHealthRecordsForScreening call, whatever screening or disease code is
     * passed. The latest call's list replaces the earlier one for all observers.
     */
    private var screeningHealthRecords : MutableLiveData<List<health_record>>? = null
    /**
     * Filled only by loadIndividualHealthRecords, with one individual's records ordered newest
     * first.
     */
    private var individualHealthRecords : MutableLiveData<List<health_record>>? = null
    /**
     * Holds a list of at most one screening, because loadIndividualScreenings limits its query to
     * a single row.
     */
    private var individualScreenings : MutableLiveData<List<screening>>? = null

    /**
     * Builds and runs the summary query and publishes a cursor with exactly one row of named
     * counts. As an example of the screening columns, take a woman whose ht, dm and oral flags are
     * 1 and whose breast and cervical flags are 0. Her flags sum to 3, which lies in 1..4, so she
     * adds 1 to 'Screened by ANM - Partial'. A man with the same three flags also sums to 3 and
     * adds 1 to 'All Diseases' instead. 'Screened Cervical' sums only the anm_screened_herself
     * flag, while the Partial and All columns use the wider anm_screened_cervical flag.
     */
    fun  loadScreeningSummary(
        selectedGenderPosition:Int,
        selectedUserPosition : Int,
        selectedUserTypeFilter : String,
        startDate : Date?,
        endDate : Date?,
        isFirstTimeLoading : Boolean,
        isSearchButtonPressed : Boolean
    ) : MutableLiveData<Cursor>{
        // Created on the first call only, so later calls deliver their cursor to the observers
        // attached earlier.
        if(summaryCursor == null)
            summaryCursor = MutableLiveData()

        val liveData = summaryCursor!!
        // The query nests four layers. t1 has one row per individual and history pair in the
        // current subcenter, and t2 applies the optional date range. t3 groups by individual and
        // joins the pairs into allWorkflows, and t4 turns that string into 0/1 flags. The outer
        // SELECT has no GROUP BY, so it always yields one row. 'Enrollment over 30' subtracts two
        // 'YYYY.MMDD' numbers: today at .0315 minus a birth value thirty years back at .0316 gives
        // 29.9999, which is cast to 29, so the person is counted only from that birthday on.
        var qry = "SELECT Count(*) AS \n" +
                "       Enrollment, \n" +
                "       Sum(cast(strftime('%Y.%m%d', 'now')  - strftime('%Y.%m%d', date_of_birth) AS INT) >= 30) AS \n" +
                "       'Enrollment over 30', \n" +
                "       Sum(CASE \n" +
                "             WHEN ( ( gender_id = 'M' \n" +
                "                      AND ( anm_screened_ht + anm_screened_dm \n" +
                "                            + anm_screened_oral ) BETWEEN 1 AND 2 ) \n" +
                "                     OR ( gender_id = 'F' \n" +
                "                          AND ( anm_screened_ht + anm_screened_dm \n" +
                "                                + anm_screened_oral + anm_screened_breast + \n" +
                "                                ( anm_screened_cervical) \n" +
                "                              ) BETWEEN 1 AND 4 ) \n" +
                "                     OR ( gender_id = 'O' \n" +
                "                          AND ( anm_screened_ht + anm_screened_dm \n" +
                "                                + anm_screened_oral ) BETWEEN 1 AND 2 ) ) THEN 1 \n" +
                "             ELSE 0 \n" +
                "           END)                                                               AS \n" +
                "       'Screened by ANM - Partial', \n" +
                "       Sum(CASE \n" +
                "             WHEN ( ( gender_id = 'M' \n" +
                "                      AND ( anm_screened_ht + anm_screened_dm \n" +
                "                            + anm_screened_oral ) = 3 ) \n" +
                "                     OR ( gender_id = 'F' \n" +
                "                          AND ( anm_screened_ht + anm_screened_dm \n" +
                "                                + anm_screened_oral + anm_screened_breast + \n" +
                "                                 anm_screened_cervical  \n" +
                "                              ) = 5 ) \n" +
                "                     OR ( gender_id = 'O' \n" +
                "                          AND ( anm_screened_ht + anm_screened_dm \n" +
                "                                + anm_screened_oral ) >= 3 ) ) THEN 1 \n" +
                "             ELSE 0 \n" +
                "           END)                                                               AS \n" +
                "       'Screened by ANM - All Diseases', \n" +
                "       Sum(CASE \n" +
                "             WHEN phc_referred_by_asha_ht \n" +
                "                   OR phc_referred_by_asha_dm \n" +
                "                   OR phc_referred_by_asha_oral \n" +
                "                   OR phc_referred_by_asha_breast \n" +
                "                   OR phc_referred_by_asha_cervical THEN 1 \n" +
                "             ELSE 0 \n" +
                "           END)                                                               AS \n" +
                "       'Referred to PHC - Early Detection', \n" +
                "       Sum(CASE \n" +
                "             WHEN referred_by_anm_ht_phc \n" +
                "                   OR referred_by_anm_dm_phc \n" +
                "                   OR referred_by_anm_oral_phc \n" +
                "                   OR referred_by_anm_breast_phc \n" +
                "                   OR referred_by_anm_cervical_phc THEN 1 \n" +
                "             ELSE 0 \n" +
                "           END)                                                               AS \n" +
                "       'Referred for Screening to PHC', \n" +
                "                Sum(CASE \n" +
                "             WHEN referred_by_anm_ht_higherfacility \n" +
                "                   OR referred_by_anm_dm_higherfacility\n" +
                "                   OR referred_by_anm_oral_higherfacility \n" +
                "                   OR referred_by_anm_breast_higherfacility\n" +
                "                   OR referred_by_anm_cervical_higherfacility THEN 1 \n" +
                "             ELSE 0 \n" +
                "           END)                                                               AS \n" +
                "       'Referred for Screening to Higher Facility',\n" +
                "       SUM(t4.anm_screened_ht)                                                AS \n" +
                "       'Screened HT', \n" +
                "       SUM(t4.anm_screened_dm)                                                AS \n" +
                "       'Screened DM', \n" +
                "       SUM(t4.anm_screened_oral)                                              AS \n" +
                "       'Screened Oral', \n" +
                "       SUM(t4.anm_screened_breast)                                            AS \n" +
                "       'Screened Breast', \n" +
                "       SUM(t4.anm_screened_herself)                                          AS \n" +
                "       'Screened Cervical', \n" +
                "       SUM(t4.referred_by_anm_ht_phc or referred_by_anm_ht_higherfacility)                                         AS \n" +
                "       'Referred By Screening HT', \n" +
                "       SUM(t4.referred_by_anm_dm_phc or referred_by_anm_dm_higherfacility)                                         AS \n" +
                "       'Referred By Screening DM', \n" +
                "       SUM(t4.referred_by_anm_oral_phc or referred_by_anm_oral_higherfacility)                                       AS \n" +
                "       'Referred By Screening Oral', \n" +
                "       SUM(t4.referred_by_anm_breast_phc or referred_by_anm_breast_higherfacility)                                     AS \n" +
                "       'Referred By Screening Breast', \n" +
                "       SUM(t4.referred_by_anm_cervical_phc or referred_by_anm_cervical_higherfacility or referred_by_anm_cervical_inluding_screening)                                   AS \n" +
                "       'Referred By Screening Cervical_notViaTrained', \n" +
                "          SUM(t4.referred_by_anm_cervical_phc or referred_by_anm_cervical_higherfacility)                                   AS \n" +
                "       'Referred By Screening Cervical_viaTrained', \n" +
                "       SUM(t4.phc_referred_by_asha_ht)                                        AS \n" +
                "       'Referral Early Detection HT', \n" +
                "       SUM(t4.phc_referred_by_asha_dm)                                        AS \n" +
                "       'Referral Early Detection DM', \n" +
                "       SUM(t4.phc_referred_by_asha_oral)                                      AS \n" +
                "       'Referral Early Detection Oral', \n" +
                "       SUM(t4.phc_referred_by_asha_breast)                                    AS \n" +
                "       'Referral Early Detection Breast', \n" +
                "       SUM(t4.phc_referred_by_asha_cervical)                                  AS \n" +
                "       'Referral Early Detection Cervical', \n" +
                "       SUM(t4.under_treatment)                                                AS \n" +
                "       'Under Treatment', \n" +
                "       SUM(t4.ht_under_treatment)                                             AS \n" +
                "       'HT Under Treatment', \n" +
                "       SUM(t4.dm_under_treatment)                                             AS \n" +
                "       'DM Under Treatment', \n" +
                "       SUM(t4.oral_under_treatment)                                           AS \n" +
                "       'Oral Under Treatment', \n" +
                "       SUM(t4.breast_under_treatment)                                         AS \n" +
                "       'Breast Under Treatment', \n" +
                "       SUM(t4.cervical_under_treatment)                                       AS \n" +
                "       'Cervical Under Treatment' FROM (\n" +
                "      SELECT t3.*,\n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3102:500%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS anm_screened_ht, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3102:600%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS anm_screened_dm, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3102:100%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS anm_screened_oral, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3102:200%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS anm_screened_breast, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3102:300%'\n" +
                "                              OR allworkflows LIKE '%3199:300%'                                \n" +
                "                                    OR allworkflows LIKE '%3201:300%'                        \n" +
                "                                    OR allworkflows LIKE '%3301:300%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS anm_screened_cervical,\n" +
                "                                                   CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3102:300%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS anm_screened_herself,  \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3200:500%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS phc_referred_by_asha_ht, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3200:600%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS phc_referred_by_asha_dm, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3200:100%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS phc_referred_by_asha_oral, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3200:200%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS phc_referred_by_asha_breast, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3200:300%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS phc_referred_by_asha_cervical, \n" +
                "                     CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3201:500%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_ht_phc, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3201:600%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_dm_phc, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3201:100%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_oral_phc, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3201:200%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_breast_phc, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3201:300%' \n" +
                "                        OR allworkflows LIKE '%3199:300%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_cervical_phc,\n" +
                "                     CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3201:300%' \n" +
                "                                    OR allworkflows LIKE '%3199:300%'                                                 OR allworkflows LIKE '%3301:300%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_cervical_inluding_screening,\n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3301:500%'\n" +
                "                                       OR allworkflows LIKE '%3401:500%'\n" +
                "                                         OR allworkflows LIKE '%3501:500%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_ht_higherfacility, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3301:600%' \n" +
                "                                        OR allworkflows LIKE '%3401:600%'\n" +
                "                                         OR allworkflows LIKE '%3501:600%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_dm_higherfacility, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3301:100%' \n" +
                "                                        OR allworkflows LIKE '%3401:100%'\n" +
                "                                         OR allworkflows LIKE '%3501:100%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_oral_higherfacility, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3301:200%' \n" +
                "                                        OR allworkflows LIKE '%3401:200%'\n" +
                "                                         OR allworkflows LIKE '%3501:200%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_breast_higherfacility, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3301:300%' \n" +
                "                                        OR allworkflows LIKE '%3401:300%'\n" +
                "                                         OR allworkflows LIKE '%3501:300%') THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS referred_by_anm_cervical_higherfacility, \n" +
                "               CASE \n" +
                "                 WHEN (allworkflows LIKE '%3106:%'\n" +
                "                         OR allworkflows LIKE '%3210:%' \n" +
                "                         OR allworkflows LIKE '%3211:%' \n" +
                "                         OR allworkflows LIKE '%3212:%' \n" +
                "                         OR allworkflows LIKE '%3214:%' \n" +
                "                         OR allworkflows LIKE '%3215:%' \n" +
                "                         OR allworkflows LIKE '%3257:%' \n" +
                "                         OR allworkflows LIKE '%3258:%' \n" +
                "                         OR allworkflows LIKE '%3259:%' \n" +
                "                         OR allworkflows LIKE '%3260:%' \n" +
                "                         OR allworkflows LIKE '%3261:%' \n" +
                "                         OR allworkflows LIKE '%3244:%' \n" +
                "                         OR allworkflows LIKE '%3304:%' \n" +
                "                         OR allworkflows LIKE '%3404:%' \n" +
                "                         OR allworkflows LIKE '%3504:%' \n" +
                "                         OR allworkflows LIKE '%3293:%' \n" +
                "                          ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS under_treatment, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3106:500%'\n" +
                "                         OR allworkflows LIKE '%3210:500%' \n" +
                "                         OR allworkflows LIKE '%3211:500%' \n" +
                "                         OR allworkflows LIKE '%3212:500%' \n" +
                "                         OR allworkflows LIKE '%3214:500%' \n" +
                "                         OR allworkflows LIKE '%3215:500%' \n" +
                "                         OR allworkflows LIKE '%3293:500%' \n" +
                "                         OR allworkflows LIKE '%3304:500%' \n" +
                "                         OR allworkflows LIKE '%3404:500%' \n" +
                "                         OR allworkflows LIKE '%3504:500%' \n" +
                "                           ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS ht_under_treatment, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3106:600%'\n" +
                "                         OR allworkflows LIKE '%3257:600%' \n" +
                "                         OR allworkflows LIKE '%3258:600%' \n" +
                "                         OR allworkflows LIKE '%3259:600%' \n" +
                "                         OR allworkflows LIKE '%3260:600%' \n" +
                "                         OR allworkflows LIKE '%3261:600%' \n" +
                "                         OR allworkflows LIKE '%3293:600%' \n" +
                "                         OR allworkflows LIKE '%3304:600%' \n" +
                "                         OR allworkflows LIKE '%3404:600%' \n" +
                "                         OR allworkflows LIKE '%3504:600%' \n" +
                "                           ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS dm_under_treatment, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3404:100%' \n" +
                "                         OR allworkflows LIKE '%3504:100%' \n" +
                "                         OR allworkflows LIKE '%3293:100%' \n" +
                "                         OR allworkflows LIKE '%3304:100%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS oral_under_treatment, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3404:200%' \n" +
                "                         OR allworkflows LIKE '%3504:200%' \n" +
                "                         OR allworkflows LIKE '%3293:200%' \n" +
                "                         OR allworkflows LIKE '%3304:200%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS breast_under_treatment, \n" +
                "               CASE \n" +
                "                 WHEN ( allworkflows LIKE '%3244:%' \n" +
                "                         OR allworkflows LIKE '%3404:300%' \n" +
                "                         OR allworkflows LIKE '%3504:300%' \n" +
                "                         OR allworkflows LIKE '%3293:300%' \n" +
                "                         OR allworkflows LIKE '%3304:300%' ) THEN 1 \n" +
                "                 ELSE 0 \n" +
                "               END AS cervical_under_treatment from\n" +
                "(SELECT t2.*, Group_concat(Ifnull(t2.workflow_action_id\n" +
                "                       || ':' \n" +
                "                       || t2.disease_id, '')) AS \n" +
                "                       allWorkflows\n" +
                "                              FROM (SELECT t1.id, \n" +
                "               t1.subcenter_id, \n" +
                "               t1.gender_id, \n" +
                "               t1.date_of_birth,\n" +
                "                              scr_form_date,\n" +
                "                              t1.workflow_action_id,\n" +
                "                              t1.disease_id,\n" +
                "               t1.created_time as created_time\n" +
                "               FROM   (SELECT ind.id, \n" +
                "                       ind.subcenter_id, \n" +
                "                       ind.gender_id, \n" +
                "                       ind.date_of_birth, \n" +
                "                       ind.txn_user_id,\n" +
                "                       sh.created_time AS scr_created_time,\n" +
                "                       sh.form_date AS scr_form_date,\n" +
                "                       sh.workflow_action_id, \n" +
                "                       (case when sh.form_date IS NOT NULL then sh.form_date\n" +
                "                              when s.form_date IS NOT NULL then  s.form_date\n" +
                "                              when s.screened_date IS NOT NULL then  s.screened_date\n" +
                "                              ELSE sh.created_time\n" +
                "                                                END) AS created_time,\n" +
                "                       sh.screening_type_id as disease_id \n" +
                "                FROM   individual ind \n" +
                "                       INNER JOIN family fam \n" +
                "                               ON fam.id = ind.family_id \n" +
                "                       INNER JOIN village vil \n" +
                "                               ON vil.id = fam.village_id \n" +
                "                       LEFT JOIN screening_history sh \n" +
                "                              ON sh.individual_id = ind.id \n" +
                "                       left JOIN screening s \n" +
                "                              ON sh.individual_id = s.individual_id \n" +
                "                              AND sh.workflow_action_id = s.workflow_action_id\n" +
                "                              AND sh.screening_type_id = s.screening_type_id\n" +
                "                WHERE  (ind.ind_state = 0 or ind.ind_state is NULL)\n" +
                "                       AND ind.subcenter_id = " + AppHelper.getSubcenter().getId() + " \n";

        // Bound values for the user filter placeholders
        val args = ArrayList<String>()
        // The text above ends inside the innermost WHERE, so each filter is appended with a
        // leading AND before t1 is closed. Positions 1, 2 and 3 select M, F and O; any other
        // position adds no gender filter.
        when(selectedGenderPosition){
            1 ->{
                qry += " AND ind.gender_id = 'M'"
            }
            2 ->{
                qry += " AND ind.gender_id = 'F'"
            }
            3 ->{
                qry = "$qry AND ind.gender_id = 'O'"
            }
        }
        // Position 1 keeps history rows created by selectedUserTypeFilter and 2 keeps rows created
        // by anyone else; other positions add nothing. sh.created_user comes from the left-joined
        // history, so under either filter an individual with no history row has NULL there, fails
        // the comparison, and drops out of Enrollment as well.
        when(selectedUserPosition){
            1 ->{
                qry += " AND sh.created_user=?"
                args.add(selectedUserTypeFilter)
            }
            2 ->{
                qry += " AND sh.created_user <>?"
                args.add(selectedUserTypeFilter)
            }
        }

        // Closes the innermost subquery. Its created_time is the first non-null of history
        // form_date, screening form_date and screening screened_date, falling back to history
        // created_time. The INNER JOINs drop individuals whose family or village row is missing.
        // Several screening rows matching one history row repeat that row, which can repeat a pair
        // in allWorkflows but leaves the 0/1 flags unchanged.
        qry += " ) t1 "

        // The range applies only when both dates are set, this is not the first load, and search
        // was pressed; otherwise every date counts. BETWEEN is inclusive at both ends. A NULL or
        // unparseable created_time gives a NULL DATE() and the row is left out. If startDate is
        // after endDate no row passes, and the single result row shows Enrollment 0 with NULL in
        // every SUM column.
        qry += if(startDate != null && endDate != null && !isFirstTimeLoading && isSearchButtonPressed)
                " WHERE DATE(t1.created_time) between '${formatDate(startDate)}' AND '${formatDate(endDate)}'"
            else
                ""

        // Closes t2, which passes t1's rows through unchanged apart from the optional date WHERE.
        qry += " ) t2"
        // Grouping by individual collapses each person's history into one row, with the pairs
        // joined by commas, for example '3102:500,3201:300'. With no history the pair is NULL, and
        // Ifnull turns it into an empty string, so that person still counts in Enrollment with
        // every flag 0. Each flag is a substring LIKE test on this string. In the example,
        // anm_screened_ht, anm_screened_cervical, referred_by_anm_cervical_phc and
        // referred_by_anm_cervical_inluding_screening become 1. SQLite evaluates OR to 0 or 1, so
        // every SUM counts individuals, not history rows.
        qry += "  GROUP  BY t2.id) t3 )t4"

        // Runs on the calling thread using the database instance held by MainActivity's helper.
        val db = MainActivity.getInstance().databaseHelper.getdbInstance()
        // When no user filter was added, no ? placeholder exists, so null is passed instead of an
        // empty array. Otherwise the single argument fills the single placeholder.
        val cursor: Cursor = db.rawQuery(qry, if (args.isEmpty()) null else args.toTypedArray())
        // Read before setValue so the old cursor can be closed afterwards; it is null on the first
        // call.
        val previousCursor = liveData.value
        liveData.setValue(cursor);
        // Closing after setValue means observers already hold the new cursor before the old one
        // becomes unusable. The identity check keeps the cursor that was just published open.
        if (previousCursor != null && previousCursor !== cursor) previousCursor.close()

        return liveData
    }

    /**
     * Produces 'yyyy-MM-dd', the same text form that SQLite's DATE() returns, so the string
     * BETWEEN compares in calendar order. The pattern is applied in the device's default time
     * zone, so that zone decides which day a Date falls on.
     */
    private fun formatDate(d:Date): String {
        return SimpleDateFormat("yyyy-MM-dd").format(d)
    }


    /**
     * Returns one individual's health records for the given screening and disease code, newest
     * created_time first. It skips records whose ind_state is 2 but keeps those whose ind_state is
     * NULL. The explicit IS NULL test is needed because in SQL 'NULL != 2' is NULL, which would
     * otherwise drop those rows.
     */
    fun loadHealthRecordsForScreening(
        individualData : individual?, screeningRegister: screening, diseaseCode : Int
    ): MutableLiveData<List<health_record>> {
        val dao = MainActivity.getInstance().databaseHelper.getHEALTH_RECORD_REGISTER_RegisterRuntimeDao()
        if(screeningHealthRecords == null)
            screeningHealthRecords = MutableLiveData()
        val liveData = screeningHealthRecords!!
        // The query completes before setValue, so observers always receive a whole list. A null
        // individualData passes a null id to the individual_id filter.
        liveData.setValue(
            dao.queryBuilder()
                .orderBy("created_time", false)
                .where()
                .eq("individual_id", individualData?.id)
                .and()
                .raw("( ind_state IS NULL OR ind_state != 2)")
                .and()
                .eq("screening_id",screeningRegister.id)
                .and()
                .eq("screening_type_id", diseaseCode)
                .query()
        )
        return liveData
    }

    /**
     * Lists one individual's health records of type 903, newest first, under the same ind_state
     * rule as loadHealthRecordsForScreening. It does not narrow by screening or disease code.
     */
    fun loadIndividualHealthRecords(individualData : individual?): MutableLiveData<List<health_record>> {
        val dao = MainActivity.getInstance().databaseHelper.getHEALTH_RECORD_REGISTER_RegisterRuntimeDao()
        if(individualHealthRecords == null)
            individualHealthRecords = MutableLiveData()
        val liveData = individualHealthRecords!!
        liveData.setValue(
            dao.queryBuilder()
                .orderBy("created_time", false)
                .where()
                .eq("individual_id", individualData?.id)
                .and()
                .raw("( ind_state IS NULL OR ind_state != 2)")
                .and()
                .eq("health_record_type_id", 903)
                .query()
        )
        return liveData
    }


    /**
     * Fetches one individual's most recent screening for the given disease code as a list of zero
     * or one element, excluding rows whose ind_state is 2.
     */
    fun loadIndividualScreenings(
        individualData : individual?, diseaseCode : Int
    ): MutableLiveData<List<screening>> {
        val dao = MainActivity.getInstance().databaseHelper.screeningRuntimeDao
        if(individualScreenings == null)
            individualScreenings = MutableLiveData()
        val liveData = individualScreenings!!
        // Sorting by screened_date descending before limit(1) picks the latest date. SQLite sorts
        // NULL lowest, so a screening with no screened_date is returned only when no dated
        // screening matches.
        liveData.setValue(
            dao.queryBuilder()
                .orderBy("screened_date", false)
                .limit(1L)
                .where()
                .eq("individual_id", individualData?.id)
                .and()
                .eq("screening_type_id", diseaseCode)
                .and()
                .raw("(ind_state IS NULL OR ind_state != 2)")
                .query()
            )
        return liveData
    }

}
