/*
 * Builds a read-only dashboard of population, screening, referral, treatment and other-disease
 * counts from the local SQLCipher database and shows them in one layout. onCreateView inflates the
 * layout and calls bindViews, which looks up every label, takes the database handle and starts
 * LoadReportTask. The task shows a progress dialog on the UI thread and runs loadCounts on a
 * worker thread to fill int counter fields from several aggregate queries. It then calls
 * showCounts back on the UI thread to copy those fields into the labels. The counters are the only
 * data handed from the worker thread to the UI thread.
 */
package app.dashboard;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;

import app.util.AppHelper;
import app.util.FollowUpConstants;
import app.util.IndividualQueries;

/**
 * Keeps two parallel sets of fields: TextViews looked up once per view creation, and int counters
 * written by the background load and read when results are shown. The counters are plain fields
 * with no locking, so correctness depends on AsyncTask ordering: doInBackground finishes before
 * onPostExecute reads them. The counters start at 0 and nothing resets them, so a later load that
 * skips a cursor branch keeps the value from the earlier load.
 */
public class TelanganaDashboardFragment extends Fragment{

    // Population
    private TextView totalPopulation;
    /**
     * Shows targetCount, which is computed in Java as a fixed fraction of the summed village
     * population rather than read from a query.
     */
    private TextView targetPopulation;
    /**
     * Both enrollmentOver30 and enrolledOver30 are filled from the same counter,
     * enrolledOver30Count, so these two labels always show the same number.
     */
    private TextView enrollmentOver30;
    /**
     * Shows targetCount minus enrolledOver30Count; when more people are enrolled than targeted the
     * difference is negative and the label reads NA.
     */
    private TextView toBeEnrolled;
    private TextView enrolledOver30;

    /**
     * The four screening labels are filled from screenedTotal, screenedAllDiseasesCount,
     * screenedPartialCount and toBeScreenedCount, in that order of declaration.
     */
    private TextView screenedCount;
    private TextView fullyScreened;
    private TextView partiallyScreened;
    private TextView toBeScreened;

    /**
     * The first referral label counts people with any ANM referral action, and the five disease
     * labels count per disease. A person referred for two diseases adds 1 to the total and 1 to
     * each of the two disease labels.
     */
    private TextView referredCount;
    private TextView referredHtn;
    private TextView referredDia;
    private TextView referredOralCancer;
    private TextView referredBreastCancer;
    private TextView referredCervicalCancer;
    /**
     * Shows referredForViaCount, the number of people whose history holds the PHC Referred For
     * Screening action for the cervical code.
     */
    private TextView referredViaScreening;
    /**
     * Shows referredByEarlyDetectionCount, the number of people with at least one PHC Referred By
     * ASHA action for any of the five disease codes.
     */
    private TextView referredCbacScreening;

    /**
     * NAD labels driven by the anm_nad_* columns. The first counts people whose every applicable
     * disease flag is set, so it never exceeds the HT, DM or oral counts shown beside it.
     */
    private TextView nadCount;
    private TextView nadHtn;
    private TextView nadDm;
    private TextView nadOral;
    private TextView nadBreast;
    private TextView nadCervical;

    /**
     * totalReferred shows the Total Referred column. The five referredNotReached labels below it
     * come from the separate RNR follow-up query and are not a breakdown of that total.
     */
    private TextView totalReferred;
    private TextView referredNotReachedHtn;
    private TextView referredNotReachedDia;
    private TextView referredNotReachedOral;
    private TextView referredNotReachedBreast;
    private TextView referredNotReachedCervical;

    /**
     * examined shows the Examined column, tested against current screening rows. The referredNad*
     * labels beside it show the nad_* columns, which look for actions whose tablet_status is
     * Completed.
     */
    private TextView examined;
    private TextView referredNadHtn;
    private TextView referredNadDia;
    private TextView referredNadOral;
    private TextView referredNadBreast;
    private TextView referredNadCervical;

    /**
     * The treatment* per-disease labels are filled from the no-treatment counters. treatment and
     * putOnTreatment both show underTreatmentCount.
     */
    private TextView diagnosed;
    private TextView treatment;
    private TextView treatmentHtn;
    private TextView treatmentDia;
    private TextView treatmentOral;
    private TextView treatmentBreast;
    private TextView treatmentCervical;
    /**
     * The total counts people with any higher referral. Each disease label counts people referred
     * higher for that disease, so one person can appear under several diseases.
     */
    private TextView referredHigher;
    private TextView referredHigherHtn;
    private TextView referredHigherDia;
    private TextView referredHigherOral;
    private TextView referredHigherBreast;
    private TextView referredHigherCervical;
    private TextView putOnTreatment;

    /**
     * Filled from two separate queries over screening rows whose workflow action has tablet_status
     * Under Treatment, one query for each of the two disease codes.
     */
    private TextView controlledHtn;
    private TextView uncontrolledHtn;
    private TextView controlledDia;
    private TextView uncontrolledDia;
    /**
     * Shows the distinct-individual count returned by the LA follow-up query.
     */
    private TextView lostToFollowUp;

    /**
     * Other-disease labels are counted from fields inside health_record JSON data. The counts are
     * per health-record row, not per person.
     */
    private TextView otherDiseaseLeprosy;
    private TextView otherDiseaseTb;
    private TextView otherDiseaseEpilepsy;
    private TextView otherDiseaseCopd;
    private TextView otherDiseaseCbac;

    /**
     * Created lazily in the first onPreExecute with the activity returned by
     * MainActivity.getInstance2(), and reused by every later run of the task.
     */
    private ProgressDialog progressDialog;

    /**
     * Assigned in bindViews before the task starts. loadCounts sends every rawQuery through this
     * handle from the worker thread, so it must be set before execute() is called.
     */
    SQLiteDatabase database;

    /**
     * Written by loadCounts on the worker thread and read by showCounts on the UI thread.
     * showCounts treats any negative counter as NA.
     */
    private int populationTotal = 0;
    /**
     * Computed in Java as populationTotal times 0.37, truncated toward zero by the int cast: 1000
     * gives 370, and 999 gives 369 because 369.63 is cut.
     */
    private int targetCount = 0;
    /**
     * Read from the Enrollment over 30 column of the main query, which checks only age and does
     * not check screening or referral state.
     */
    private int enrolledOver30Count = 0;
    /**
     * targetCount minus enrolledOver30Count. This is one of the two counters derived by
     * subtraction, so it is one that can go below zero.
     */
    private int toBeEnrolledCount = 0;

    /**
     * Sum of the fully and partially screened counters, kept as its own field so toBeScreenedCount
     * can be derived from it.
     */
    private int screenedTotal = 0;
    /**
     * Partial and full screening are counted in separate CASE columns whose ranges never overlap
     * for a given gender.
     */
    private int screenedPartialCount = 0;
    private int screenedAllDiseasesCount = 0;
    /**
     * enrolledOver30Count minus screenedTotal. It is negative when more people are screened than
     * enrolled over 30, which can happen because the screening columns do not check age.
     */
    private int toBeScreenedCount = 0;
    /**
     * Counts one per person with any ANM referral, regardless of how many diseases or facilities
     * are involved.
     */
    private int referredCountValue = 0;
    private int referredHtnCount = 0;
    private int referredDmCount = 0;
    private int referredOralCount = 0;
    private int referredBreastCount = 0;
    private int referredCervicalCount = 0;
    /**
     * anmNad* counters test allWorkflows for a completed screening with no referral action for the
     * same disease. They are distinct from the nad*Count fields further down.
     */
    private int anmNadCount = 0;
    private int anmNadHtnCount = 0;
    private int anmNadDmCount = 0;
    private int anmNadOralCount = 0;
    private int anmNadBreastCount = 0;
    private int anmNadCervicalCount = 0;
    /**
     * Count of people whose history holds the cervical PHC Referred For Screening action. The same
     * pair also sets the cervical screened flag.
     */
    private int referredForViaCount = 0;
    /**
     * Counts one per person with any PHC Referred By ASHA action. Several diseases for one person
     * still add only 1.
     */
    private int referredByEarlyDetectionCount = 0;
    /**
     * Counts people with any ANM referral, any PHC Referred By ASHA action, the cervical
     * referred-for-screening action, or any Screened-status action in history, at most 1 per
     * person.
     */
    private int totalReferredCount = 0;


    /**
     * Per-disease counts from the RNR query. Each individual adds to at most one of the five
     * because that query keeps one row per individual.
     */
    private int rnrHtCount = 0;
    private int rnrDmCount = 0;
    private int rnrOralCount = 0;
    private int rnrBreastCount = 0;
    private int rnrCervicalCount = 0;

    /**
     * examinedCount and the nad*Count values come from the main query's Examined and NAD columns.
     * Both test currentWorkflow, the pairs built from current screening rows.
     */
    private int examinedCount = 0;
    private int nadHtCount = 0;
    private int nadDmCount = 0;
    private int nadOralCount = 0;
    private int nadBreastCount = 0;
    private int nadCervicalCount = 0;

    /**
     * Counts one per person with a Confirmed-status action for any disease anywhere in history.
     */
    private int diagnosedCount = 0;
    /**
     * Counts people whose current screening rows hold any Under Treatment-status action. This
     * value is shown twice, in treatment and putOnTreatment.
     */
    private int underTreatmentCount = 0;
    /**
     * No-treatment counters count a person with a Confirmed-status action for the disease and no
     * Under Treatment-status action for it anywhere in history.
     */
    private int noTreatmentHtnCount = 0;
    private int noTreatmentDmCount = 0;
    private int noTreatmentOralCount = 0;
    private int noTreatmentBreastCount = 0;
    private int noTreatmentCervicalCount = 0;
    /**
     * Referred-to-higher counters use current screening rows. They skip the PHC Referred and
     * Secondary Referred action ids, so only other actions with tablet_status Referred count.
     */
    private int referredToHigherCount = 0;
    private int referredToHigherHtnCount = 0;
    private int referredToHigherDmCount = 0;
    private int referredToHigherOralCount = 0;
    private int referredToHigherBreastCount = 0;
    private int referredToHigherCervicalCount = 0;

    /**
     * Filled by the two controlled/uncontrolled queries. Rows whose controlled column is neither 0
     * nor 1 fall in neither counter.
     */
    private int controlledHtnCount = 0;
    private int uncontrolledHtnCount = 0;
    private int controlledDmCount = 0;
    private int uncontrolledDmCount = 0;
    /**
     * Counts distinct individuals, so several matching follow-ups for one person still add only 1.
     */
    private int lostToFollowUpCount = 0;

    /**
     * TB, leprosy, COPD and epilepsy are each 1 per health-record row when any of their JSON keys
     * equals 1.
     */
    private int tbCount = 0;
    private int leprosyCount = 0;
    private int copdCount = 0;
    private int epilepsyCount = 0;
    /**
     * Counts health-record rows whose score field in the rec JSON object is 4 or more.
     */
    private int cbacHighCount = 0;

    /**
     * Looks up every label in the inflated view and then starts the load. The order matters: the
     * labels must be assigned before LoadReportTask runs, because onPostExecute calls showCounts,
     * which writes to each of them. database must also be set before doInBackground queries it.
     * Each call starts a fresh task, so recreating the view reruns all queries.
     */
    private void bindViews(View rootView){

        // Fetched on each bind from the activity's database helper. loadCounts uses this field for
        // every rawQuery it issues.
        database = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();

        // The casts assume each id names a TextView in fragment_dashboard_telangana. findViewById
        // returns null for an id the layout lacks, and showCounts would then throw a
        // NullPointerException when it sets that label's text.
        totalPopulation = (TextView) rootView.findViewById(R.id.txt_total_population_value);
        targetPopulation = (TextView) rootView.findViewById(R.id.target_population_value);
        enrollmentOver30 = (TextView) rootView.findViewById(R.id.enrollment_30_plus_value);
        toBeEnrolled = (TextView) rootView.findViewById(R.id.to_be_enrolled_value);
        enrolledOver30 = (TextView) rootView.findViewById(R.id.enrolled_30_plus_value);

        screenedCount = (TextView) rootView.findViewById(R.id.txt_screened_value);
        fullyScreened = (TextView) rootView.findViewById(R.id.fully_screened_value);
        partiallyScreened = (TextView) rootView.findViewById(R.id.partially_screened_value);
        toBeScreened = (TextView) rootView.findViewById(R.id.txt_to_be_screened_value);

        referredCount = (TextView) rootView.findViewById(R.id.referred_value);
        referredHtn = (TextView) rootView.findViewById(R.id.htn_value);
        referredDia = (TextView) rootView.findViewById(R.id.dia_value);
        referredOralCancer = (TextView) rootView.findViewById(R.id.oral_cancer_value);
        referredBreastCancer = (TextView) rootView.findViewById(R.id.breast_cancer_value);
        referredCervicalCancer = (TextView) rootView.findViewById(R.id.cervical_cancer_value);

        referredViaScreening = (TextView) rootView.findViewById(R.id.referred_via_screening_value);
        referredCbacScreening = (TextView) rootView.findViewById(R.id.referred_CBAC_screening_value);

        nadCount = (TextView) rootView.findViewById(R.id.nad_value);
        nadHtn = (TextView) rootView.findViewById(R.id.nad_htn_value);
        nadDm = (TextView) rootView.findViewById(R.id.nad_dm_value);
        nadOral = (TextView) rootView.findViewById(R.id.nad_oral_value);
        nadBreast = (TextView) rootView.findViewById(R.id.nad_breast_value);
        nadCervical = (TextView) rootView.findViewById(R.id.nad_cervical_value);

        totalReferred = (TextView) rootView.findViewById(R.id.total_referred_value);
        referredNotReachedHtn = (TextView) rootView.findViewById(R.id.referred_not_reached_htn_value);
        referredNotReachedDia = (TextView) rootView.findViewById(R.id.referred_not_reached_dia_value);
        referredNotReachedOral = (TextView) rootView.findViewById(R.id.referred_not_reached_oral_cancer_value);
        referredNotReachedBreast = (TextView) rootView.findViewById(R.id.referred_not_reached_breast_cancer_value);
        referredNotReachedCervical = (TextView) rootView.findViewById(R.id.referred_not_reached_cervical_cancer_value);

        examined = (TextView) rootView.findViewById(R.id.examined_value);
        referredNadHtn = (TextView) rootView.findViewById(R.id.referred_nad_htn_value);
        referredNadDia = (TextView) rootView.findViewById(R.id.referred_nad_dia_value);
        referredNadOral = (TextView) rootView.findViewById(R.id.referred_nad_oral_cancer_value);
        referredNadBreast = (TextView) rootView.findViewById(R.id.referred_nad_breast_cancer_value);
        referredNadCervical = (TextView) rootView.findViewById(R.id.referred_nad_cervical_cancer_value);

        diagnosed = (TextView) rootView.findViewById(R.id.diagnosed_value);
        treatment = (TextView) rootView.findViewById(R.id.treatment_value);
        treatmentHtn = (TextView) rootView.findViewById(R.id.treatment_htn_value);
        treatmentDia = (TextView) rootView.findViewById(R.id.treatment_dia_value);
        treatmentOral = (TextView) rootView.findViewById(R.id.treatment_oral_cancer_value);
        treatmentBreast = (TextView) rootView.findViewById(R.id.treatment_breast_cancer_value);
        treatmentCervical = (TextView) rootView.findViewById(R.id.treatment_cervical_cancer_value);
        referredHigher = (TextView) rootView.findViewById(R.id.referred_higher_value);
        referredHigherHtn = (TextView) rootView.findViewById(R.id.referred_higher_htn_value);
        referredHigherDia = (TextView) rootView.findViewById(R.id.referred_higher_dia_value);
        referredHigherOral = (TextView) rootView.findViewById(R.id.referred_higher_oral_cancer_value);
        referredHigherBreast = (TextView) rootView.findViewById(R.id.referred_higher_breast_cancer_value);
        referredHigherCervical = (TextView) rootView.findViewById(R.id.referred_higher_cervical_cancer_value);
        putOnTreatment = (TextView) rootView.findViewById(R.id.put_on_treatment_value);

        controlledHtn = (TextView) rootView.findViewById(R.id.controlled_htn_value);
        uncontrolledHtn = (TextView) rootView.findViewById(R.id.uncontrolled_htn_value);
        controlledDia = (TextView) rootView.findViewById(R.id.controlled_dia_value);
        uncontrolledDia = (TextView) rootView.findViewById(R.id.uncontrolled_dia_value);
        lostToFollowUp = (TextView) rootView.findViewById(R.id.lost_to_follow_up_value);

        otherDiseaseLeprosy = (TextView) rootView.findViewById(R.id.other_disease_leprosy_value);
        otherDiseaseTb = (TextView) rootView.findViewById(R.id.other_disease_tb_value);
        otherDiseaseEpilepsy = (TextView) rootView.findViewById(R.id.other_disease_epilepsy_value);
        otherDiseaseCopd = (TextView) rootView.findViewById(R.id.other_disease_COPD_value);
        otherDiseaseCbac = (TextView) rootView.findViewById(R.id.other_disease_CBAC_value);

        // Started last, after every field above is set. execute() takes no arguments because
        // doInBackground ignores its parameters.
        LoadReportTask loadReportTask = new LoadReportTask();
        loadReportTask.execute();

    }

    /**
     * Runs on the worker thread and fills every counter from seven reads. These are the population
     * helper, the main per-individual query, then the RNR, hypertension-control, diabetes-control,
     * LTF and other-disease queries. Each query's cursor is closed before the next query runs. No
     * view is touched here, which is what lets it run off the UI thread.
     */
    private void loadCounts() {

        // Total Population
        populationTotal = IndividualQueries.sumVillagePopulation(MainActivity.getInstance2().getDatabaseHelper().getANMProfileRuntimeExcetionDao());
        // Target Population
        targetCount = (int)(populationTotal * 0.37);

        System.currentTimeMillis();

        // Main query in three layers. The innermost layer groups each individual with ind_state 0
        // or NULL who is reachable through family and village. It concatenates
        // action:screeningType pairs into currentWorkflow from screening and into allWorkflows
        // from screening_history. The middle layer turns those strings into 0/1 flags, either with
        // LIKE on a specific action id and disease code or with EXISTS over workflow_action rows
        // of a given tablet_status. The outer SELECT sums the flags into one row of named columns.
        String query = "SELECT Sum(cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) >= 30) AS 'Enrollment over 30'\n" +
                "	,Sum(CASE \n" +
                "			WHEN (\n" +
                "					(\n" +
                "						gender_id = 'M'\n" +
                "						AND (anm_screened_ht + anm_screened_dm + anm_screened_oral) BETWEEN 1\n" +
                "							AND 2\n" +
                "						)\n" +
                "					OR (\n" +
                "						gender_id = 'F'\n" +
                "						AND (anm_screened_ht + anm_screened_dm + anm_screened_oral + anm_screened_breast + (anm_screened_cervical)) BETWEEN 1\n" +
                "							AND 4\n" +
                "						)\n" +
                "					OR (\n" +
                "						gender_id = 'O'\n" +
                "						AND (anm_screened_ht + anm_screened_dm + anm_screened_oral) BETWEEN 1\n" +
                "							AND 2\n" +
                "						)\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END) AS 'Screened by ANM - Partial'\n" +
                "	,Sum(CASE \n" +
                "			WHEN (\n" +
                "					(\n" +
                "						gender_id = 'M'\n" +
                "						AND (anm_screened_ht + anm_screened_dm + anm_screened_oral) = 3\n" +
                "						)\n" +
                "					OR (\n" +
                "						gender_id = 'F'\n" +
                "						AND (anm_screened_ht + anm_screened_dm + anm_screened_oral + anm_screened_breast + (anm_screened_cervical)) >= 5\n" +
                "						)\n" +
                "					OR (\n" +
                "						gender_id = 'O'\n" +
                "						AND (anm_screened_ht + anm_screened_dm + anm_screened_oral) = 3\n" +
                "						)\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END) AS 'Screened by ANM - All Diseases'\n" +
                "	,Sum(CASE \n" +
                "			WHEN referred_by_anm_ht_phc\n" +
                "				OR referred_by_anm_dm_phc\n" +
                "				OR referred_by_anm_oral_phc\n" +
                "				OR referred_by_anm_breast_phc\n" +
                "				OR referred_by_anm_cervical_phc\n" +
                "				OR referred_by_anm_ht_higherfacility\n" +
                "				OR referred_by_anm_dm_higherfacility\n" +
                "				OR referred_by_anm_oral_higherfacility\n" +
                "				OR referred_by_anm_breast_higherfacility\n" +
                "				OR referred_by_anm_cervical_higherfacility\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END) AS 'Referred'\n" +
                "	,Sum(referred_by_anm_ht_phc\n" +
                "		OR referred_by_anm_ht_higherfacility) AS 'Referred HT'\n" +
                "	,Sum(referred_by_anm_dm_phc\n" +
                "		OR referred_by_anm_dm_higherfacility) AS 'Referred DM'\n" +
                "	,Sum(referred_by_anm_oral_phc\n" +
                "		OR referred_by_anm_oral_higherfacility) AS 'Referred Oral'\n" +
                "	,Sum(referred_by_anm_breast_phc\n" +
                "		OR referred_by_anm_breast_higherfacility) AS 'Referred Breast'\n" +
                "	,Sum(referred_by_anm_cervical_phc\n" +
                "		OR referred_by_anm_cervical_higherfacility) AS 'Referred Cervical'\n" +
                "	,Sum(CASE \n" +
                "			WHEN (\n" +
                "					(\n" +
                "						gender_id = 'M'\n" +
                "						AND (anm_nad_ht + anm_nad_dm + anm_nad_oral) = 3\n" +
                "						)\n" +
                "					OR (\n" +
                "						gender_id = 'F'\n" +
                "						AND (anm_nad_ht + anm_nad_dm + anm_nad_oral + anm_nad_breast + anm_nad_cervical) = 5\n" +
                "						)\n" +
                "					OR (\n" +
                "						gender_id = 'O'\n" +
                "						AND (anm_nad_ht + anm_nad_dm + anm_nad_oral) = 3\n" +
                "						)\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END) AS 'ANM NAD'\n" +
                "	,Sum(anm_nad_ht) AS 'ANM NAD HT'\n" +
                "	,Sum(anm_nad_dm) AS 'ANM NAD DM'\n" +
                "	,Sum(anm_nad_oral) AS 'ANM NAD Oral'\n" +
                "	,Sum(anm_nad_breast) AS 'ANM NAD Breast'\n" +
                "	,Sum(anm_nad_cervical) AS 'ANM NAD Cervical'\n" +
                "	,Sum(referred_for_screening_cervical) AS 'Referred For VIA'\n" +
                "	,Sum(CASE \n" +
                "			WHEN phc_referred_by_asha_ht\n" +
                "				OR phc_referred_by_asha_dm\n" +
                "				OR phc_referred_by_asha_oral\n" +
                "				OR phc_referred_by_asha_breast\n" +
                "				OR phc_referred_by_asha_cervical\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END) AS 'Referred by Early Detection'\n" +
                "	,Sum(CASE \n" +
                "			WHEN referred_by_anm_ht_phc\n" +
                "				OR referred_by_anm_dm_phc\n" +
                "				OR referred_by_anm_oral_phc\n" +
                "				OR referred_by_anm_breast_phc\n" +
                "				OR referred_by_anm_cervical_phc\n" +
                "				OR referred_by_anm_ht_higherfacility\n" +
                "				OR referred_by_anm_dm_higherfacility\n" +
                "				OR referred_by_anm_oral_higherfacility\n" +
                "				OR referred_by_anm_breast_higherfacility\n" +
                "				OR referred_by_anm_cervical_higherfacility\n" +
                "				OR phc_referred_by_asha_ht\n" +
                "				OR phc_referred_by_asha_dm\n" +
                "				OR phc_referred_by_asha_oral\n" +
                "				OR phc_referred_by_asha_breast\n" +
                "				OR phc_referred_by_asha_cervical\n" +
                "				OR referred_for_screening_cervical\n" +
                "				OR total_examined\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END) AS 'Total Referred'\n" +
                "	,Sum(examined) AS 'Examined'\n" +
                "	,Sum(nad_ht) AS 'NAD HT'\n" +
                "	,Sum(nad_dm) AS 'NAD DM'\n" +
                "	,Sum(nad_oral) AS 'NAD Oral'\n" +
                "	,Sum(nad_breast) AS 'NAD Breast'\n" +
                "	,Sum(nad_cervical) AS 'NAD Cervical'\n" +
                "	,Sum(CASE \n" +
                "			WHEN diagnosed_ht\n" +
                "				OR diagnosed_dm\n" +
                "				OR diagnosed_oral\n" +
                "				OR diagnosed_breast\n" +
                "				OR diagnosed_cervical\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END) AS 'Diagnosed'\n" +
                "	,Sum(CASE \n" +
                "			WHEN under_treatment_ht\n" +
                "				OR under_treatment_dm\n" +
                "				OR under_treatment_oral\n" +
                "				OR under_treatment_breast\n" +
                "				OR under_treatment_cervical\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END) AS 'Under Treatment'\n" +
                "	,Sum(no_treatment_ht) AS 'No Treatment HT'\n" +
                "	,Sum(no_treatment_dm) AS 'No Treatment DM'\n" +
                "	,Sum(no_treatment_oral) AS 'No Treatment Oral'\n" +
                "	,Sum(no_treatment_breast) AS 'No Treatment Breast'\n" +
                "	,Sum(no_treatment_cervical) AS 'No Treatment Cervical'\t\t\n" +
                "	,Sum(CASE \n" +
                "			WHEN referred_higher_ht\n" +
                "				OR referred_higher_dm\n" +
                "				OR referred_higher_oral\n" +
                "				OR referred_higher_breast\n" +
                "				OR referred_higher_cervical\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END) AS 'Referred To Higher'\n" +
                "	,Sum(referred_higher_ht) AS 'Referred To Higher HT'\n" +
                "	,Sum(referred_higher_dm) AS 'Referred To Higher DM'\n" +
                "	,Sum(referred_higher_oral) AS 'Referred To Higher Oral'\n" +
                "	,Sum(referred_higher_breast) AS 'Referred To Higher Breast'\n" +
                "	,Sum(referred_higher_cervical) AS 'Referred To Higher Cervical'\n" +
                "FROM (\n" +
                "	SELECT t1.id\n" +
                "		,t1.subcenter_id\n" +
                "		,t1.gender_id\n" +
                "		,t1.date_of_birth\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("Screening Completed").getId()+":"+AppHelper.diseaseCodes.get("Hypertension")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS anm_screened_ht\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("Screening Completed").getId()+":"+AppHelper.diseaseCodes.get("Diabetes")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS anm_screened_dm\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("Screening Completed").getId()+":"+AppHelper.diseaseCodes.get("Oral")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS anm_screened_oral\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("Screening Completed").getId()+":"+AppHelper.diseaseCodes.get("Breast")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS anm_screened_breast\n" +
                "		,CASE \n" +
                "			WHEN (\n" +
                "					allworkflows LIKE '%"+AppHelper.workflowActions.get("Screening Completed").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%'\n" +
                "					OR allworkflows LIKE '%"+AppHelper.workflowActions.get("PHC Referred For Screening").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%'\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS anm_screened_cervical\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("PHC Referred For Screening").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_for_screening_cervical\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("PHC Referred By ASHA").getId()+":"+AppHelper.diseaseCodes.get("Hypertension")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS phc_referred_by_asha_ht\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("PHC Referred By ASHA").getId()+":"+AppHelper.diseaseCodes.get("Diabetes")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS phc_referred_by_asha_dm\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("PHC Referred By ASHA").getId()+":"+AppHelper.diseaseCodes.get("Oral")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS phc_referred_by_asha_oral\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("PHC Referred By ASHA").getId()+":"+AppHelper.diseaseCodes.get("Breast")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS phc_referred_by_asha_breast\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("PHC Referred By ASHA").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS phc_referred_by_asha_cervical\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("PHC Referred").getId()+":"+AppHelper.diseaseCodes.get("Hypertension")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_by_anm_ht_phc\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("PHC Referred").getId()+":"+AppHelper.diseaseCodes.get("Diabetes")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_by_anm_dm_phc\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("PHC Referred").getId()+":"+AppHelper.diseaseCodes.get("Oral")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_by_anm_oral_phc\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("PHC Referred").getId()+":"+AppHelper.diseaseCodes.get("Breast")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_by_anm_breast_phc\n" +
                "		,CASE \n" +
                "			WHEN (allworkflows LIKE '%"+AppHelper.workflowActions.get("PHC Referred").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%')\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_by_anm_cervical_phc\n" +
                "		,CASE \n" +
                "			WHEN (\n" +
                "					allworkflows LIKE '%"+AppHelper.workflowActions.get("Secondary Referred").getId()+":"+AppHelper.diseaseCodes.get("Hypertension")+"%'\n" +
                "					OR allworkflows LIKE '%"+AppHelper.workflowActions.get("DH Referred").getId()+":"+AppHelper.diseaseCodes.get("Hypertension")+"%'\n" +
                "					OR allworkflows LIKE '%"+AppHelper.workflowActions.get("Tertiary Referred").getId()+":"+AppHelper.diseaseCodes.get("Hypertension")+"%'\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_by_anm_ht_higherfacility\n" +
                "		,CASE \n" +
                "			WHEN (\n" +
                "					allworkflows LIKE '%"+AppHelper.workflowActions.get("Secondary Referred").getId()+":"+AppHelper.diseaseCodes.get("Diabetes")+"%'\n" +
                "					OR allworkflows LIKE '%"+AppHelper.workflowActions.get("DH Referred").getId()+":"+AppHelper.diseaseCodes.get("Diabetes")+"%'\n" +
                "					OR allworkflows LIKE '%"+AppHelper.workflowActions.get("Tertiary Referred").getId()+":"+AppHelper.diseaseCodes.get("Diabetes")+"%'\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_by_anm_dm_higherfacility\n" +
                "		,CASE \n" +
                "			WHEN (\n" +
                "					allworkflows LIKE '%"+AppHelper.workflowActions.get("Secondary Referred").getId()+":"+AppHelper.diseaseCodes.get("Oral")+"%'\n" +
                "					OR allworkflows LIKE '%"+AppHelper.workflowActions.get("DH Referred").getId()+":"+AppHelper.diseaseCodes.get("Oral")+"%'\n" +
                "					OR allworkflows LIKE '%"+AppHelper.workflowActions.get("Tertiary Referred").getId()+":"+AppHelper.diseaseCodes.get("Oral")+"%'\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_by_anm_oral_higherfacility\n" +
                "		,CASE \n" +
                "			WHEN (\n" +
                "					allworkflows LIKE '%"+AppHelper.workflowActions.get("Secondary Referred").getId()+":"+AppHelper.diseaseCodes.get("Breast")+"%'\n" +
                "					OR allworkflows LIKE '%"+AppHelper.workflowActions.get("DH Referred").getId()+":"+AppHelper.diseaseCodes.get("Breast")+"%'\n" +
                "					OR allworkflows LIKE '%"+AppHelper.workflowActions.get("Tertiary Referred").getId()+":"+AppHelper.diseaseCodes.get("Breast")+"%'\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_by_anm_breast_higherfacility\n" +
                "		,CASE \n" +
                "			WHEN (\n" +
                "					allworkflows LIKE '%"+AppHelper.workflowActions.get("Secondary Referred").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%'\n" +
                "					OR allworkflows LIKE '%"+AppHelper.workflowActions.get("DH Referred").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%'\n" +
                "					OR allworkflows LIKE '%"+AppHelper.workflowActions.get("Tertiary Referred").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%'\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_by_anm_cervical_higherfacility\n" +
                "		,CASE \n" +
                "			WHEN (\n" +
                "					allworkflows LIKE '%"+AppHelper.workflowActions.get("Screening Completed").getId()+":"+AppHelper.diseaseCodes.get("Hypertension")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("PHC Referred By ASHA").getId()+":"+AppHelper.diseaseCodes.get("Hypertension")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("PHC Referred").getId()+":"+AppHelper.diseaseCodes.get("Hypertension")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("Secondary Referred").getId()+":"+AppHelper.diseaseCodes.get("Hypertension")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("DH Referred").getId()+":"+AppHelper.diseaseCodes.get("Hypertension")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("Tertiary Referred").getId()+":"+AppHelper.diseaseCodes.get("Hypertension")+"%'\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS anm_nad_ht\n" +
                "		,CASE \n" +
                "			WHEN (\n" +
                "					allworkflows LIKE '%"+AppHelper.workflowActions.get("Screening Completed").getId()+":"+AppHelper.diseaseCodes.get("Diabetes")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("PHC Referred By ASHA").getId()+":"+AppHelper.diseaseCodes.get("Diabetes")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("PHC Referred").getId()+":"+AppHelper.diseaseCodes.get("Diabetes")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("Secondary Referred").getId()+":"+AppHelper.diseaseCodes.get("Diabetes")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("DH Referred").getId()+":"+AppHelper.diseaseCodes.get("Diabetes")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("Tertiary Referred").getId()+":"+AppHelper.diseaseCodes.get("Diabetes")+"%'\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS anm_nad_dm\n" +
                "		,CASE \n" +
                "			WHEN (\n" +
                "					allworkflows LIKE '%"+AppHelper.workflowActions.get("Screening Completed").getId()+":"+AppHelper.diseaseCodes.get("Oral")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("PHC Referred By ASHA").getId()+":"+AppHelper.diseaseCodes.get("Oral")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("PHC Referred").getId()+":"+AppHelper.diseaseCodes.get("Oral")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("Secondary Referred").getId()+":"+AppHelper.diseaseCodes.get("Oral")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("DH Referred").getId()+":"+AppHelper.diseaseCodes.get("Oral")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("Tertiary Referred").getId()+":"+AppHelper.diseaseCodes.get("Oral")+"%'\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS anm_nad_oral\n" +
                "		,CASE \n" +
                "			WHEN (\n" +
                "					allworkflows LIKE '%"+AppHelper.workflowActions.get("Screening Completed").getId()+":"+AppHelper.diseaseCodes.get("Breast")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("PHC Referred By ASHA").getId()+":"+AppHelper.diseaseCodes.get("Breast")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("PHC Referred").getId()+":"+AppHelper.diseaseCodes.get("Breast")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("Secondary Referred").getId()+":"+AppHelper.diseaseCodes.get("Breast")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("DH Referred").getId()+":"+AppHelper.diseaseCodes.get("Breast")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("Tertiary Referred").getId()+":"+AppHelper.diseaseCodes.get("Breast")+"%'\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS anm_nad_breast\n" +
                "		,CASE \n" +
                "			WHEN (\n" +
                "					(allworkflows LIKE '%"+AppHelper.workflowActions.get("Screening Completed").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%'\n" +
                "					OR allworkflows LIKE '%"+AppHelper.workflowActions.get("PHC Referred For Screening").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%')\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("PHC Referred By ASHA").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("PHC Referred").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("Secondary Referred").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("DH Referred").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%'\n" +
                "					AND allworkflows NOT LIKE '%"+AppHelper.workflowActions.get("Tertiary Referred").getId()+":"+AppHelper.diseaseCodes.get("Cervical")+"%'\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS anm_nad_cervical\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Hypertension")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Screened'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("Screening Initiated").getId()+","+AppHelper.workflowActions.get("Screening Completed").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Diabetes")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Screened'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("Screening Initiated").getId()+","+AppHelper.workflowActions.get("Screening Completed").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Oral")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Screened'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("Screening Initiated").getId()+","+AppHelper.workflowActions.get("Screening Completed").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Breast")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Screened'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("Screening Initiated").getId()+","+AppHelper.workflowActions.get("Screening Completed").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Cervical")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Screened'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("Screening Initiated").getId()+","+AppHelper.workflowActions.get("Screening Completed").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS examined\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Hypertension")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Screened'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("Screening Initiated").getId()+","+AppHelper.workflowActions.get("Screening Completed").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Diabetes")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Screened'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("Screening Initiated").getId()+","+AppHelper.workflowActions.get("Screening Completed").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Oral")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Screened'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("Screening Initiated").getId()+","+AppHelper.workflowActions.get("Screening Completed").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Breast")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Screened'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("Screening Initiated").getId()+","+AppHelper.workflowActions.get("Screening Completed").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Cervical")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Screened'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("Screening Initiated").getId()+","+AppHelper.workflowActions.get("Screening Completed").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS total_examined\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Hypertension")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Completed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS nad_ht\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Diabetes")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Completed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS nad_dm\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Oral")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Completed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS nad_oral\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Breast")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Completed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS nad_breast\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Cervical")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Completed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS nad_cervical\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Hypertension")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Confirmed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS diagnosed_ht\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Diabetes")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Confirmed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS diagnosed_dm\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Oral")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Confirmed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS diagnosed_oral\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Breast")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Confirmed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS diagnosed_breast\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Cervical")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Confirmed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS diagnosed_cervical\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Hypertension")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Under Treatment'\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS under_treatment_ht\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Diabetes")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Under Treatment'\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS under_treatment_dm\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Oral")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Under Treatment'\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS under_treatment_oral\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Breast")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Under Treatment'\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS under_treatment_breast\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Cervical")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Under Treatment'\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS under_treatment_cervical\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Hypertension")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Confirmed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				AND NOT EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Hypertension")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Under Treatment'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS no_treatment_ht\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Diabetes")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Confirmed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				AND NOT EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Diabetes")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Under Treatment'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS no_treatment_dm\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Oral")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Confirmed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				AND NOT EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Oral")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Under Treatment'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS no_treatment_oral\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Breast")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Confirmed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				AND NOT EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Breast")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Under Treatment'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS no_treatment_breast\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Cervical")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Confirmed'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				AND NOT EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Cervical")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Under Treatment'\n" +
                "					GROUP BY tes\n" +
                "					HAVING allWorkflows LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS no_treatment_cervical\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Hypertension")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Referred'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("PHC Referred").getId()+","+AppHelper.workflowActions.get("Secondary Referred").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_higher_ht\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Diabetes")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Referred'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("PHC Referred").getId()+","+AppHelper.workflowActions.get("Secondary Referred").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_higher_dm\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Oral")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Referred'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("PHC Referred").getId()+","+AppHelper.workflowActions.get("Secondary Referred").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_higher_oral\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Breast")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Referred'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("PHC Referred").getId()+","+AppHelper.workflowActions.get("Secondary Referred").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_higher_breast\n" +
                "		,CASE \n" +
                "			WHEN EXISTS (\n" +
                "					SELECT '%' || id || ':' || "+AppHelper.diseaseCodes.get("Cervical")+" || '%' AS tes\n" +
                "					FROM workflow_action\n" +
                "					WHERE tablet_status = 'Referred'\n" +
                "					AND id NOT IN ("+AppHelper.workflowActions.get("PHC Referred").getId()+","+AppHelper.workflowActions.get("Secondary Referred").getId()+")\n" +
                "					GROUP BY tes\n" +
                "					HAVING currentWorkflow LIKE tes\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS referred_higher_cervical\n" +
                "		,t1.created_time AS created_time\n" +
                "	FROM (\n" +
                "		SELECT ind.id\n" +
                "			,ind.subcenter_id\n" +
                "			,ind.gender_id\n" +
                "			,ind.date_of_birth\n" +
                "			,Group_concat(Ifnull(s.workflow_action_id || ':' || s.screening_type_id, '')) AS currentWorkflow\n" +
                "			,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows\n" +
                "			,sh.created_time AS created_time\n" +
                "		FROM individual ind\n" +
                "		INNER JOIN family fam ON fam.id = ind.family_id\n" +
                "		INNER JOIN village vil ON vil.id = fam.village_id\n" +
                "		LEFT JOIN screening_history sh ON sh.individual_id = ind.id\n" +
                "		LEFT JOIN screening s ON s.individual_id = ind.id\n" +
                "		WHERE (ind.ind_state = 0 OR ind.ind_state is NULL)\n" +
                "		GROUP BY ind.id\n" +
                "		) t1\n" +
                "	) t2\n";

        // Both LEFT JOINs in the inner query fan out together: one individual with 2 history rows
        // and 3 screening rows yields 6 joined rows, and each pair repeats in the concatenated
        // strings. The LIKE and EXISTS tests only ask whether a pair appears, so repeats change no
        // flag. Action ids come from AppHelper.workflowActions at build time, and a missing key
        // there throws NullPointerException at getId() before any SQL runs.
        Cursor cursor = database.rawQuery(query, null);

        // An aggregate SELECT without GROUP BY yields exactly one row even when no individual
        // matches. In that case every SUM is NULL rather than 0.
        cursor.moveToFirst();
        // For this aggregate the count is 1, so the block always runs.
        if (cursor.getCount() > 0 ){
            // Enrollment over 30 subtracts dates encoded as year.MMDD decimals. If today encodes
            // as Y.0615, a birth of (Y-30).0616 gives 29.9999, which casts to 29 and is not
            // counted, while (Y-30).0615 gives exactly 30 and is counted. The comparison yields 0
            // or 1, which SUM adds. A NULL date_of_birth gives NULL and adds nothing.
            enrolledOver30Count =cursor.getInt(cursor.getColumnIndexOrThrow("Enrollment over 30"));
            // Example: a target of 370 with 250 enrolled leaves 120 to enrol. With 400 enrolled
            // the result is -30, which showCounts displays as NA.
            toBeEnrolledCount =targetCount- enrolledOver30Count;

            // Fully screened means the per-disease screened flags sum to 3 for gender M or O, or
            // to at least 5 for F. For F, the cervical flag is also set by the PHC Referred For
            // Screening action with the cervical code, not only by Screening Completed.
            screenedAllDiseasesCount =cursor.getInt(cursor.getColumnIndexOrThrow("Screened by ANM - All Diseases"));
            // Partial means 1 to 2 flags for M or O and 1 to 4 for F, so it never overlaps the
            // full count. For example, an F person with everything but cervical screened sums to 4
            // and lands here. Other gender_id values count in neither column.
            screenedPartialCount =cursor.getInt(cursor.getColumnIndexOrThrow("Screened by ANM - Partial"));
            // The two columns never count the same person, so adding them counts each screened
            // person once. A person with no screened flags is in neither column.
            screenedTotal =screenedAllDiseasesCount + screenedPartialCount;
            // Example: 250 enrolled and 180 screened leaves 70. The enrollment column checks age
            // but the screened columns do not, so screened people under 30 can push this below
            // zero.
            toBeScreenedCount =enrolledOver30Count - screenedTotal;

            // Referred is 1 per person with any PHC Referred, Secondary Referred, DH Referred or
            // Tertiary Referred action for any of the five disease codes in allWorkflows.
            referredCountValue =cursor.getInt(cursor.getColumnIndexOrThrow("Referred"));
            // Each per-disease column ORs the disease's PHC flag with its higher-facility flag
            // before summing. A person with both a PHC Referred and a DH Referred action for the
            // same disease still adds only 1.
            referredHtnCount =cursor.getInt(cursor.getColumnIndexOrThrow("Referred HT"));
            referredDmCount =cursor.getInt(cursor.getColumnIndexOrThrow("Referred DM"));
            referredOralCount =cursor.getInt(cursor.getColumnIndexOrThrow("Referred Oral"));
            referredBreastCount =cursor.getInt(cursor.getColumnIndexOrThrow("Referred Breast"));
            referredCervicalCount =cursor.getInt(cursor.getColumnIndexOrThrow("Referred Cervical"));

            // ANM NAD needs every disease flag set: all three of ht, dm and oral for M or O, all
            // five for F. A flag is set when allWorkflows holds Screening Completed for that
            // disease and none of PHC Referred By ASHA, PHC Referred, Secondary, DH or Tertiary
            // Referred for it. For cervical, PHC Referred For Screening also counts as a completed
            // screening.
            anmNadCount =cursor.getInt(cursor.getColumnIndexOrThrow("ANM NAD"));
            // Per-disease NAD columns sum the flags directly with no gender test, so the breast
            // and cervical columns count anyone whose history holds the matching pairs.
            anmNadHtnCount =cursor.getInt(cursor.getColumnIndexOrThrow("ANM NAD HT"));
            anmNadDmCount =cursor.getInt(cursor.getColumnIndexOrThrow("ANM NAD DM"));
            anmNadOralCount =cursor.getInt(cursor.getColumnIndexOrThrow("ANM NAD Oral"));
            anmNadBreastCount =cursor.getInt(cursor.getColumnIndexOrThrow("ANM NAD Breast"));
            anmNadCervicalCount =cursor.getInt(cursor.getColumnIndexOrThrow("ANM NAD Cervical"));

            // Sum of referred_for_screening_cervical, which is 1 when allWorkflows holds the PHC
            // Referred For Screening action with the cervical code. That same pair sets
            // anm_screened_cervical, so these people also count toward cervical screening.
            referredForViaCount =cursor.getInt(cursor.getColumnIndexOrThrow("Referred For VIA"));

            // 1 per person with PHC Referred By ASHA for any of the five disease codes. The
            // per-disease flags are ORed, so several diseases still add 1.
            referredByEarlyDetectionCount =cursor.getInt(cursor.getColumnIndexOrThrow("Referred by Early Detection"));

            // Total Referred ORs seventeen flags: the ten ANM referral flags, the five PHC
            // Referred By ASHA flags, referred_for_screening_cervical and total_examined. Each
            // person therefore adds at most 1.
            totalReferredCount =cursor.getInt(cursor.getColumnIndexOrThrow("Total Referred"));

            // For each disease code, Examined builds a '%id:code%' pattern for every
            // workflow_action whose tablet_status is Screened, except Screening Initiated and
            // Screening Completed. It keeps the pattern when currentWorkflow matches it, and the
            // first disease that matches returns 1. total_examined runs the same test against
            // allWorkflows.
            examinedCount =cursor.getInt(cursor.getColumnIndexOrThrow("Examined"));
            // NAD HT and its sibling columns use any workflow_action with tablet_status Completed
            // for that disease, tested against currentWorkflow. This differs from the ANM NAD
            // columns, which test allWorkflows for a completed screening with no referral.
            nadHtCount =cursor.getInt(cursor.getColumnIndexOrThrow("NAD HT"));
            nadDmCount =cursor.getInt(cursor.getColumnIndexOrThrow("NAD DM"));
            nadOralCount =cursor.getInt(cursor.getColumnIndexOrThrow("NAD Oral"));
            nadBreastCount =cursor.getInt(cursor.getColumnIndexOrThrow("NAD Breast"));
            nadCervicalCount =cursor.getInt(cursor.getColumnIndexOrThrow("NAD Cervical"));

            // Diagnosed counts one per person with a Confirmed-status action for any disease in
            // allWorkflows.
            diagnosedCount =cursor.getInt(cursor.getColumnIndexOrThrow("Diagnosed"));
            // Under Treatment tests currentWorkflow, built from screening rows, while Diagnosed
            // tests allWorkflows, built from history rows. The two columns can therefore count
            // different people.
            underTreatmentCount =cursor.getInt(cursor.getColumnIndexOrThrow("Under Treatment"));

            // No Treatment for a disease needs a Confirmed-status action and no Under
            // Treatment-status action for that disease anywhere in allWorkflows. A history holding
            // both Confirmed and Under Treatment for the same code gives 0.
            noTreatmentHtnCount =cursor.getInt(cursor.getColumnIndexOrThrow("No Treatment HT"));
            noTreatmentDmCount =cursor.getInt(cursor.getColumnIndexOrThrow("No Treatment DM"));
            noTreatmentOralCount =cursor.getInt(cursor.getColumnIndexOrThrow("No Treatment Oral"));
            noTreatmentBreastCount =cursor.getInt(cursor.getColumnIndexOrThrow("No Treatment Breast"));
            noTreatmentCervicalCount=cursor.getInt(cursor.getColumnIndexOrThrow("No Treatment Cervical"));

            // Referred To Higher ORs the five referred_higher flags, so it counts one per person.
            // Each flag looks in currentWorkflow for a Referred-status action other than PHC
            // Referred and Secondary Referred.
            referredToHigherCount =cursor.getInt(cursor.getColumnIndexOrThrow("Referred To Higher"));
            // The per-disease values sum each flag directly, so a person referred higher for two
            // diseases adds 1 to each.
            referredToHigherHtnCount =cursor.getInt(cursor.getColumnIndexOrThrow("Referred To Higher HT"));
            referredToHigherDmCount =cursor.getInt(cursor.getColumnIndexOrThrow("Referred To Higher DM"));
            referredToHigherOralCount =cursor.getInt(cursor.getColumnIndexOrThrow("Referred To Higher Oral"));
            referredToHigherBreastCount =cursor.getInt(cursor.getColumnIndexOrThrow("Referred To Higher Breast"));
            referredToHigherCervicalCount =cursor.getInt(cursor.getColumnIndexOrThrow("Referred To Higher Cervical"));

        }
        // Every name read above must match the SQL alias text, or getColumnIndexOrThrow throws
        // IllegalArgumentException. Renaming a column therefore means editing both the SQL string
        // and the matching read.
        cursor.close();

        //------------------------RNR--------------------------------------------------
        System.currentTimeMillis();
        // Counts open follow-ups per disease for individuals with ind_state 0 or NULL, reachable
        // through family and village, that have a follow_up of type S or RS with completed 0 and
        // active 1. The WHERE tests on f's columns drop individuals with no such row, despite the
        // LEFT JOIN. GROUP BY ind.id keeps one row per person with disease taken from one matching
        // row, so two open diseases add to only one column.
        String rnrQuery = "SELECT Sum(RNRHT) AS 'RNR HT'\n" +
                "	,Sum(RNRDM) AS 'RNR DM'\n" +
                "	,Sum(RNRORAL) AS 'RNR Oral'\n" +
                "	,Sum(RNRBREAST) AS 'RNR Breast'\n" +
                "	,Sum(RNRCERVICAL) AS 'RNR Cervical'\n" +
                "FROM (SELECT CASE \n" +
                "		WHEN (disease = '"+String.valueOf(AppHelper.diseaseCodes.get("Hypertension"))+"')\n" +
                "			THEN 1\n" +
                "		ELSE 0\n" +
                "		END AS RNRHT\n" +
                "	,CASE \n" +
                "		WHEN (disease = '"+String.valueOf(AppHelper.diseaseCodes.get("Diabetes"))+"')\n" +
                "			THEN 1\n" +
                "		ELSE 0\n" +
                "		END AS RNRDM\n" +
                "	,CASE \n" +
                "		WHEN (disease = '"+String.valueOf(AppHelper.diseaseCodes.get("Oral"))+"')\n" +
                "			THEN 1\n" +
                "		ELSE 0\n" +
                "		END AS RNRORAL\n" +
                "	,CASE \n" +
                "		WHEN (disease = '"+String.valueOf(AppHelper.diseaseCodes.get("Breast"))+"')\n" +
                "			THEN 1\n" +
                "		ELSE 0\n" +
                "		END AS RNRBREAST\n" +
                "	,CASE \n" +
                "		WHEN (disease = '"+String.valueOf(AppHelper.diseaseCodes.get("Cervical"))+"')\n" +
                "			THEN 1\n" +
                "		ELSE 0\n" +
                "		END AS RNRCERVICAL\n" +
                "FROM (\n" +
                "	SELECT f.disease_type_id AS disease\n" +
                "		,ind.id\n" +
                "	FROM individual ind\n" +
                "	INNER JOIN family fam ON fam.id = ind.family_id\n" +
                "	INNER JOIN village vil ON vil.id = fam.village_id\n" +
                "	LEFT JOIN follow_up f ON f.individual_id = ind.id\n" +
                "	WHERE f.type IN (\n" +
                "			'"+FollowUpConstants.FollowUpType.S.toString()+"'\n" +
                "			,'"+FollowUpConstants.FollowUpType.RS.toString()+"'\n" +
                "			)\n" +
                "		AND f.completed = 0\n" +
                "		AND f.active = 1\n" +
                "		AND (ind.ind_state = 0 OR ind.ind_state is NULL)\n" +
                "	GROUP BY ind.id\n" +
                "	))";

        // Same single-row aggregate shape as the main query. With no open follow-ups every SUM is
        // NULL.
        Cursor rnrCursor = database.rawQuery(rnrQuery, null);
        rnrCursor.moveToFirst();
        // The aliases read here, RNR HT through RNR Cervical, must match the outer SELECT of
        // rnrQuery.
        if(rnrCursor.getCount() > 0 ){
            rnrHtCount = rnrCursor.getInt(rnrCursor.getColumnIndexOrThrow("RNR HT"));
            rnrDmCount = rnrCursor.getInt(rnrCursor.getColumnIndexOrThrow("RNR DM"));
            rnrOralCount = rnrCursor.getInt(rnrCursor.getColumnIndexOrThrow("RNR Oral"));
            rnrBreastCount = rnrCursor.getInt(rnrCursor.getColumnIndexOrThrow("RNR Breast"));
            rnrCervicalCount = rnrCursor.getInt(rnrCursor.getColumnIndexOrThrow("RNR Cervical"));
        }
        rnrCursor.close();


        //------------------------HTN controlled---------------------------------------
        System.currentTimeMillis();

        // Reads only screening and workflow_action: hypertension-type screening rows whose action
        // has tablet_status Under Treatment, grouped per individual. SQLite takes ctrl and uctrl
        // from one row of each group, so a person with several such rows adds 1 to at most one of
        // the two sums. A controlled value other than 0 or 1 adds to neither.
        String htnQuery = "SELECT sum(ctrl) AS 'Controlled'\n" +
                "	,sum(uctrl) AS 'Uncontrolled'\n" +
                "FROM (\n" +
                "	SELECT CASE \n" +
                "			WHEN (s.controlled = 1)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS ctrl\n" +
                "		,CASE \n" +
                "			WHEN (s.controlled = 0)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS uctrl\n" +
                "	FROM screening s\n" +
                "	WHERE s.screening_type_id = '"+String.valueOf(AppHelper.diseaseCodes.get("Hypertension"))+"'\n" +
                "		AND s.workflow_action_id IN (\n" +
                "			SELECT id\n" +
                "			FROM workflow_action w\n" +
                "			WHERE w.tablet_status = 'Under Treatment'\n" +
                "			)\n" +
                "	GROUP BY s.individual_id\n" +
                "	)";

        // With no matching screening rows the single result row holds NULL for both sums.
        Cursor htnCursor = database.rawQuery(htnQuery, null);
        htnCursor.moveToFirst();

        // Only the two aliases Controlled and Uncontrolled are read. The DM query below reuses the
        // same aliases on its own cursor.
        if(htnCursor.getCount() > 0 ){
            controlledHtnCount = htnCursor.getInt(htnCursor.getColumnIndexOrThrow("Controlled"));
            uncontrolledHtnCount = htnCursor.getInt(htnCursor.getColumnIndexOrThrow("Uncontrolled"));
        }
        htnCursor.close();

        //---------------------------------DM controlled------------------------------------

        System.currentTimeMillis();

        // Identical to htnQuery except for the disease code spliced into the screening_type_id
        // test, so changes to one query normally belong in the other as well.
        String dmQuery = "SELECT sum(ctrl) AS 'Controlled'\n" +
                "	,sum(uctrl) AS 'Uncontrolled'\n" +
                "FROM (\n" +
                "	SELECT CASE \n" +
                "			WHEN (s.controlled = 1)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS ctrl\n" +
                "		,CASE \n" +
                "			WHEN (s.controlled = 0)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS uctrl\n" +
                "	FROM screening s\n" +
                "	WHERE s.screening_type_id = '"+String.valueOf(AppHelper.diseaseCodes.get("Diabetes"))+"'\n" +
                "		AND s.workflow_action_id IN (\n" +
                "			SELECT id\n" +
                "			FROM workflow_action w\n" +
                "			WHERE w.tablet_status = 'Under Treatment'\n" +
                "			)\n" +
                "	GROUP BY s.individual_id\n" +
                "	)";

        // Read and closed before the LTF query starts, keeping one open cursor at a time.
        Cursor dmCursor = database.rawQuery(dmQuery, null);
        dmCursor.moveToFirst();

        if(dmCursor.getCount() > 0 ){
            controlledDmCount = dmCursor.getInt(dmCursor.getColumnIndexOrThrow("Controlled"));
            uncontrolledDmCount = dmCursor.getInt(dmCursor.getColumnIndexOrThrow("Uncontrolled"));
        }
        dmCursor.close();



        //---------------------------------------LTF-----------------------------------
        System.currentTimeMillis();
        // Counts distinct individuals with ind_state 0 or NULL who have an open LA follow-up
        // (completed 0, active 1) whose linked screening row has lost_follow 1 or 3. The WHERE
        // tests on f and s columns make both LEFT JOINs behave as required matches. This query
        // joins neither family nor village.
        String ltfQuery ="SELECT count(DISTINCT ind.id) AS LTF" +
                "\n\tFROM individual ind" +
                "\n\tLEFT JOIN follow_up f ON f.individual_id = ind.id" +
                "\n\tLEFT JOIN screening s on f.screening_id = s.id" +
                "\n\tWHERE f.type = '"+FollowUpConstants.FollowUpType.LA.toString()+"'" +
                "\n\t\tAND f.completed = 0" +
                "\n\t\tAND f.active = 1" +
                "\n\t\tAND (s.lost_follow = 1 or s.lost_follow = 3)" +
                "\n\t\tAND (ind.ind_state = 0 OR ind.ind_state is NULL)";



        // COUNT always returns one row and gives 0, not NULL, when nothing matches.
        Cursor ltfCursor = database.rawQuery(ltfQuery, null);
        ltfCursor.moveToFirst();

        // The alias LTF is unquoted in the SQL and read by the same name here.
        if(ltfCursor.getCount() > 0 ){
            lostToFollowUpCount = ltfCursor.getInt(ltfCursor.getColumnIndexOrThrow("LTF"));
        }
        ltfCursor.close();

        //---------------------------------------OTHER DISEASES-----------------------------------
        System.currentTimeMillis();
        // Reads health_record rows of type 901 or 902 with non-empty data for active individuals
        // reachable through family and village. It pulls two nested JSON objects out of data with
        // json_extract and tests fixed keys in them. Each flag is 1 when any of its keys equals 1,
        // and coughingmore2weeks feeds both TB and COPD. There is no GROUP BY, so an individual
        // with two qualifying records adds 2.
        String othersQuery ="SELECT Sum(ind_tb) AS 'TB'\n" +
                "	,Sum(ind_epilepsy) AS 'Epilepsy'\n" +
                "	,Sum(ind_copd) AS 'COPD'\n" +
                "	,Sum(ind_leprosy) AS 'Leprosy'\n" +
                "	,Sum(cbac) AS 'CBAC High'\n" +
                "FROM (\n" +
                "	SELECT CASE \n" +
                "			WHEN (\n" +
                "					json_extract(healthRecord, '$.coughingmore2weeks') = 1\n" +
                "					OR json_extract(healthRecord, '$.bldinsputum') = 1\n" +
                "					OR json_extract(healthRecord, '$.fever') = 1\n" +
                "					OR json_extract(healthRecord, '$.weight_loss') = 1\n" +
                "					OR json_extract(healthRecord, '$.night_sweat') = 1\n" +
                "					OR json_extract(healthRecord, '$.antiTB') = 1\n" +
                "					OR json_extract(healthRecord, '$.familyTB') = 1\n" +
                "					OR json_extract(healthRecord, '$.hstryTB') = 1\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS ind_tb\n" +
                "		,CASE \n" +
                "			WHEN (json_extract(healthRecord, '$.hstryfits') = 1)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS ind_epilepsy\n" +
                "		,CASE \n" +
                "			WHEN (\n" +
                "					json_extract(healthRecord, '$.srtnessofbreath') = 1\n" +
                "					OR json_extract(healthRecord, '$.coughingmore2weeks') = 1\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS ind_copd\n" +
                "		,CASE \n" +
                "			WHEN (\n" +
                "					json_extract(healthRecord, '$.skinPatch') = 1\n" +
                "					OR json_extract(healthRecord, '$.diffHolding') = 1\n" +
                "					OR json_extract(healthRecord, '$.lossSensation') = 1\n" +
                "					)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS ind_leprosy\n" +
                "		,CASE \n" +
                "			WHEN (json_extract(rec, '$.score') >= 4)\n" +
                "				THEN 1\n" +
                "			ELSE 0\n" +
                "			END AS cbac\n" +
                "	FROM (\n" +
                "		SELECT json_extract(h.data, '$.912') AS healthRecord\n" +
                "			,json_extract(h.data, '$.911') AS rec\n" +
                "			,ind.id\n" +
                "		FROM individual ind\n" +
                "		INNER JOIN family fam ON fam.id = ind.family_id\n" +
                "		INNER JOIN village vil ON vil.id = fam.village_id\n" +
                "		LEFT JOIN health_record h ON h.individual_id = ind.id\n" +
                "		WHERE h.health_record_type_id IN (\n" +
                "				901\n" +
                "				,902\n" +
                "				)\n" +
                "				 AND h.data IS NOT NULL\n" +
                "				 AND h.data <> ''" +
                "\n\t\t\tAND (ind.ind_state = 0 OR ind.ind_state is NULL)" +
                "\n\t\t)\n" +
                "\t)";



        // CBAC High is 1 when the score key of the rec object is 4 or more: 4 counts and 3 does
        // not. A missing score makes json_extract return NULL, which fails the test and falls to
        // 0.
        Cursor othersCursor = database.rawQuery(othersQuery, null);
        othersCursor.moveToFirst();

        // Single aggregate row again. With no qualifying health records every SUM is NULL.
        if(othersCursor.getCount() > 0 ){
            tbCount = othersCursor.getInt(othersCursor.getColumnIndexOrThrow("TB"));
            epilepsyCount = othersCursor.getInt(othersCursor.getColumnIndexOrThrow("Epilepsy"));
            copdCount = othersCursor.getInt(othersCursor.getColumnIndexOrThrow("COPD"));
            leprosyCount = othersCursor.getInt(othersCursor.getColumnIndexOrThrow("Leprosy"));
            cbacHighCount = othersCursor.getInt(othersCursor.getColumnIndexOrThrow("CBAC High"));
        }
        // Last cursor of the load. After this returns, doInBackground finishes and the task moves
        // on to onPostExecute.
        othersCursor.close();
    }


    /**
     * Runs on the UI thread from onPostExecute and copies each counter into its label. Each
     * ternary mixes a String with an int, so the int is boxed and String.valueOf(Object) prints
     * it, and a negative counter prints NA instead. Some labels share a counter, such as the two
     * enrollment labels and the two treatment-total labels.
     */
    private void showCounts() {

        // populationTotal comes straight from IndividualQueries.sumVillagePopulation. It shows NA
        // only if that helper returns a negative number.
        totalPopulation.setText(String.valueOf(populationTotal < 0?"NA":populationTotal));
        targetPopulation.setText(String.valueOf(targetCount < 0?"NA":targetCount));
        enrollmentOver30.setText(String.valueOf(enrolledOver30Count < 0?"NA":enrolledOver30Count));
        // toBeEnrolledCount is derived by subtraction in loadCounts, so this check can fire: a
        // target of 370 with 400 enrolled shows NA here.
        toBeEnrolled.setText(String.valueOf(toBeEnrolledCount < 0?"NA":toBeEnrolledCount));
        enrolledOver30.setText(String.valueOf(enrolledOver30Count < 0?"NA":enrolledOver30Count));
        screenedCount.setText(String.valueOf(screenedTotal < 0?"NA":screenedTotal));
        fullyScreened.setText(String.valueOf(screenedAllDiseasesCount < 0?"NA":screenedAllDiseasesCount));
        partiallyScreened.setText(String.valueOf(screenedPartialCount < 0?"NA":screenedPartialCount));
        // The other subtraction-based counter: 250 enrolled with 260 screened gives -10, which
        // shows NA.
        toBeScreened.setText(String.valueOf(toBeScreenedCount < 0?"NA":toBeScreenedCount));
        referredCount.setText(String.valueOf(referredCountValue < 0?"NA":referredCountValue));
        referredHtn.setText(String.valueOf(referredHtnCount < 0?"NA":referredHtnCount));
        referredDia.setText(String.valueOf(referredDmCount < 0?"NA":referredDmCount));
        referredOralCancer.setText(String.valueOf(referredOralCount < 0?"NA":referredOralCount));
        referredBreastCancer.setText(String.valueOf(referredBreastCount < 0?"NA":referredBreastCount));
        referredCervicalCancer.setText(String.valueOf(referredCervicalCount < 0?"NA":referredCervicalCount));
        referredViaScreening.setText(String.valueOf(referredForViaCount < 0?"NA":referredForViaCount));
        // The CBAC screening label shows referredByEarlyDetectionCount, the PHC Referred By ASHA
        // count.
        referredCbacScreening.setText(String.valueOf(referredByEarlyDetectionCount < 0?"NA":referredByEarlyDetectionCount));
        nadCount.setText(String.valueOf(anmNadCount < 0?"NA":anmNadCount));
        nadHtn.setText(String.valueOf(anmNadHtnCount < 0?"NA":anmNadHtnCount));
        nadDm.setText(String.valueOf(anmNadDmCount < 0?"NA":anmNadDmCount));
        nadOral.setText(String.valueOf(anmNadOralCount < 0?"NA":anmNadOralCount));
        nadBreast.setText(String.valueOf(anmNadBreastCount < 0?"NA":anmNadBreastCount));
        nadCervical.setText(String.valueOf(anmNadCervicalCount < 0?"NA":anmNadCervicalCount));
        totalReferred.setText(String.valueOf(totalReferredCount < 0?"NA":totalReferredCount));

        // These five values come from the RNR follow-up query, not from the main query that fills
        // the labels above.
        referredNotReachedHtn.setText(String.valueOf(rnrHtCount < 0?"NA":rnrHtCount));
        referredNotReachedDia.setText(String.valueOf(rnrDmCount < 0?"NA":rnrDmCount));
        referredNotReachedOral.setText(String.valueOf(rnrOralCount < 0?"NA":rnrOralCount));
        referredNotReachedBreast.setText(String.valueOf(rnrBreastCount < 0?"NA":rnrBreastCount));
        referredNotReachedCervical.setText(String.valueOf(rnrCervicalCount < 0?"NA":rnrCervicalCount));

        // examined shows the current-screening Examined column, not total_examined, which feeds
        // only into Total Referred.
        examined.setText(String.valueOf(examinedCount < 0?"NA":examinedCount));
        referredNadHtn.setText(String.valueOf(nadHtCount < 0?"NA":nadHtCount));
        referredNadDia.setText(String.valueOf(nadDmCount < 0?"NA":nadDmCount));
        referredNadOral.setText(String.valueOf(nadOralCount < 0?"NA":nadOralCount));
        referredNadBreast.setText(String.valueOf(nadBreastCount < 0?"NA":nadBreastCount));
        referredNadCervical.setText(String.valueOf(nadCervicalCount < 0?"NA":nadCervicalCount));

        diagnosed.setText(String.valueOf(diagnosedCount < 0?"NA":diagnosedCount));
        // treatment shows the Under Treatment count taken from current screening rows.
        treatment.setText(String.valueOf(underTreatmentCount < 0?"NA":underTreatmentCount));
        // The per-disease treatment labels display the no-treatment counters: Confirmed with no
        // Under Treatment action for that disease in history.
        treatmentHtn.setText(String.valueOf(noTreatmentHtnCount < 0?"NA":noTreatmentHtnCount));
        treatmentDia.setText(String.valueOf(noTreatmentDmCount < 0?"NA":noTreatmentDmCount));
        treatmentOral.setText(String.valueOf(noTreatmentOralCount < 0?"NA":noTreatmentOralCount));
        treatmentBreast.setText(String.valueOf(noTreatmentBreastCount < 0?"NA":noTreatmentBreastCount));
        treatmentCervical.setText(String.valueOf(noTreatmentCervicalCount < 0?"NA":noTreatmentCervicalCount));

        referredHigher.setText(String.valueOf(referredToHigherCount < 0?"NA":referredToHigherCount));
        referredHigherHtn.setText(String.valueOf(referredToHigherHtnCount < 0?"NA":referredToHigherHtnCount));
        referredHigherDia.setText(String.valueOf(referredToHigherDmCount < 0?"NA":referredToHigherDmCount));
        referredHigherOral.setText(String.valueOf(referredToHigherOralCount < 0?"NA":referredToHigherOralCount));
        referredHigherBreast.setText(String.valueOf(referredToHigherBreastCount < 0?"NA":referredToHigherBreastCount));
        referredHigherCervical.setText(String.valueOf(referredToHigherCervicalCount < 0?"NA":referredToHigherCervicalCount));
        // Same value as treatment above, since both read underTreatmentCount.
        putOnTreatment.setText(String.valueOf(underTreatmentCount < 0?"NA":underTreatmentCount));

        // Controlled and uncontrolled values come from per-individual grouping, so each person
        // adds to at most one of the pair for each disease.
        controlledHtn.setText(String.valueOf(controlledHtnCount < 0?"NA":controlledHtnCount));
        uncontrolledHtn.setText(String.valueOf(uncontrolledHtnCount < 0?"NA":uncontrolledHtnCount));
        controlledDia.setText(String.valueOf(controlledDmCount < 0?"NA":controlledDmCount));
        uncontrolledDia.setText(String.valueOf(uncontrolledDmCount < 0?"NA":uncontrolledDmCount));
        lostToFollowUp.setText(String.valueOf(lostToFollowUpCount < 0?"NA":lostToFollowUpCount));

        // Other-disease counts are per health-record row, so they can exceed the number of
        // individuals.
        otherDiseaseLeprosy.setText(String.valueOf(leprosyCount < 0?"NA":leprosyCount));
        otherDiseaseTb.setText(String.valueOf(tbCount < 0?"NA":tbCount));
        otherDiseaseEpilepsy.setText(String.valueOf(epilepsyCount < 0?"NA":epilepsyCount));
        otherDiseaseCopd.setText(String.valueOf(copdCount < 0?"NA":copdCount));
        otherDiseaseCbac.setText(String.valueOf(cbacHighCount < 0?"NA":cbacHighCount));


    }

    /**
     * Inflates the layout, binds the labels and starts loading. Each new view starts its own task,
     * so every view creation reruns the full set of queries.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_dashboard_telangana, container, false);
        // Must run before returning so the labels are bound before the task's onPostExecute writes
        // to them.
        bindViews(rootView);
        return rootView;
    }

    /**
     * Moves loadCounts off the UI thread. AsyncTask runs onPreExecute and onPostExecute on the UI
     * thread and doInBackground on a worker thread. The dialog and labels are therefore touched
     * only on the UI thread, and the counters are fully written before showCounts reads them. The
     * String type parameters carry nothing: no arguments are passed and the result is null.
     */
    private class LoadReportTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The labels are filled before the dialog closes, so the values are already in place
            // when the dialog disappears.
            showCounts();

            // Dismisses the same dialog shown in onPreExecute. progressDialog is non-null here
            // because onPreExecute creates it when it is missing.
            progressDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reused across runs, so a second view creation uses the dialog built for the first.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.getInstance2());
            }
            // Title and message are set again on each run, so a reused dialog still shows the
            // current strings.
            progressDialog.setTitle(MainActivity.getInstance2().getResources().getString(R.string.please_wait));
            progressDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.loading));
            progressDialog.show();
        }

        /**
         * All SQL work runs here on the worker thread through the shared database field.
         */
        @Override
        protected String doInBackground(String... strings) {
            loadCounts();
            // The returned value is ignored by onPostExecute, which reads the counter fields
            // instead.
            return null;
        }
    }
}
