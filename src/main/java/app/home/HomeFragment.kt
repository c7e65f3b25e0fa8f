/*
 * Builds the home dashboard: it shows record counts taken from the local database, starts and
 * reports data sync, and routes card taps to other screens through MainActivity.navigateTo. When
 * the view is created, launchCountsUpdate runs a background coroutine that calls the count queries
 * one after another and posts each result to its TextView and ProgressBar on the main thread. Sync
 * starts from the sync icon or from shouldAutoSync through startSyncTask, which shows a progress
 * dialog and runs SyncTask. SyncTask hands the work to a reused SyncManager, which reports back
 * through onSyncResult. The upgraded flag, set by a certificate error callback, makes both
 * onSyncResult and SyncTask.onPostExecute navigate with a "RE-REGN" bundle.
 */
package app.home

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import analytics.Analytics
import base.BaseFragment
import app.events.buildTelemetryJson
import app.log.ResponseError
import app.network.NetworkUtils
import app.sync3.SyncListener
import app.sync3.SyncManager
import app.sync3.SyncManager.SyncErrorListener
import app.sync4.IncrementalSyncUtils
import app.time.TimeUtils
import txn.TxnManager
import app.util.AppHelper
import app.util.ConfigApiManager
import app.util.ConfigApiManager.SyncTrigger
import app.util.DateUtils2
import app.util.DialogHelper
import app.util.FollowUpConstants
import app.util.FollowUpConstants.DateFilterType
import app.util.FollowUpConstants.FollowUpRole
import app.util.FollowUpConstants.FollowUpType
import app.util.SessionUtils
import app.util.TxnFixer
import app.workplan.WorkPlanFragment
import followup.query.FollowUpQueries

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R
import org.daldanex.ncd.common.ormlite.TriggerOperations

/**
 * Acts as the SyncListener for its own SyncManager, so sync outcomes come back to onSyncResult;
 * the lateinit views are only valid after bindViews has run in onCreateView.
 */
class HomeFragment : BaseFragment(), SyncListener {

    private lateinit var mTxtLastUpdate: TextView
    private lateinit var mTxtSyncPending: TextView
    private lateinit var mTxtTotalEnrolled: TextView
    private lateinit var mTxtPendingActionNumber: TextView
    private lateinit var mTxtFollowUpNumber: TextView
    private lateinit var mTxtLostPatientNumber: TextView
    private lateinit var mTotalPopulation: TextView
    private lateinit var mCardPendingAction: CardView
    private lateinit var mCardFollowUp: CardView
    private lateinit var mCardLostPatients: CardView
    private lateinit var mCardEnrollment: CardView
    private lateinit var mCardEnrollmentTotalPopulation: CardView
    private lateinit var mCardVillageProfile: CardView
    private lateinit var mImgSyncData: ImageView
    private lateinit var mImagePopulationErrorInfo: ImageView
    /**
     * Used both as the color-blink target and as the sliding marquee target, so both animations
     * run on this one TextView.
     */
    private lateinit var mTextViewBlink : TextView
    private lateinit var mProgressEnrolled: ProgressBar
    private lateinit var mProgressPendingAction: ProgressBar
    private lateinit var mProgressFollowUp: ProgressBar
    private lateinit var mProgressLostPatients: ProgressBar
    /**
     * Set to a new dialog on each startSyncTask and set back to null after it is dismissed in
     * onSyncResult or onPostExecute, so a null value means no sync dialog is open.
     */
    private var syncProgressDialog: ProgressDialog? = null
    /**
     * Created once and reused; its content view is inflated again each time it is filled, so
     * buttons and listeners from an earlier result are replaced.
     */
    private var dialogForSync: Dialog? = null
    /**
     * Cleared at the start of each SyncTask and set only by the certificate error callback in
     * runPushService; checked after sync to decide whether to navigate with the "RE-REGN" bundle.
     */
    private var upgraded = false
    /**
     * Created lazily on the first sync and kept for later syncs, with this fragment as its
     * listener.
     */
    private var pushService: SyncManager? = null
    private var genericDialog: Dialog? = null
    private val syncHelper = IncrementalSyncUtils()
    /**
     * Holds the counts coroutine so onDestroyView can cancel it before the views it writes to are
     * gone.
     */
    private var countsJob: Job? = null

    /**
     * One listener shared by every clickable card and icon, which tells them apart by view id; the
     * three work plan cards send the same three counts, read from whatever the count TextViews
     * show at tap time, and differ only in the workplanFragment and tabPosition values (0, 1 or
     * 2).
     */
    private val clickListener = View.OnClickListener { v ->
        val bundle = Bundle()
        val tabBundle = Bundle()
        when (v.id) {
            R.id.card_pending_action -> {
                // Only the pending action card and the total enrolled card log a telemetry event
                // before navigating.
                Analytics.instance.track(
                    buildTelemetryJson(
                        "WorkPlan",
                        "Pending Action",
                        "Button Pressed ",
                        "ASHA"

                    )
                )

                bundle.putInt("workplanFragment", 0)
                bundle.putString("pendingActionItemCount", mTxtPendingActionNumber.text.toString())
                bundle.putString("followUpActionItemCount", mTxtFollowUpNumber.text.toString())
                bundle.putString(
                    "lostTrackPatientActionItemCount",
                    mTxtLostPatientNumber.text.toString()
                )
                bundle.putInt("tabPosition", 0)
                MainActivity.getInstance().navigateTo(62, bundle)
            }

            R.id.card_follow_up -> {
                bundle.putInt("workplanFragment", 1)
                bundle.putString("pendingActionItemCount", mTxtPendingActionNumber.text.toString())
                bundle.putString("followUpActionItemCount", mTxtFollowUpNumber.text.toString())
                bundle.putString(
                    "lostTrackPatientActionItemCount",
                    mTxtLostPatientNumber.text.toString()
                )
                bundle.putInt("tabPosition", 1)
                MainActivity.getInstance().navigateTo(62, bundle)
            }

            R.id.card_lost_patients -> {
                bundle.putInt("workplanFragment", 2)
                bundle.putString("pendingActionItemCount", mTxtPendingActionNumber.text.toString())
                bundle.putString("followUpActionItemCount", mTxtFollowUpNumber.text.toString())
                bundle.putString(
                    "lostTrackPatientActionItemCount",
                    mTxtLostPatientNumber.text.toString()
                )
                bundle.putInt("tabPosition", 2)
                MainActivity.getInstance().navigateTo(62, bundle)
            }

            R.id.card_enrollment -> {
                MainActivity.getInstance().navigateTo(53, null)
            }

            R.id.card_total_enrolled_population -> {
                Analytics.instance.track(
                    buildTelemetryJson(
                        "Dashboard",
                        "Total Enrolled",
                        "Button Pressed ",
                        "ASHA")
                )

                // The total enrolled card opens its destination with tab_type 0 in a separate
                // bundle from the work plan one.
                tabBundle.putInt("tab_type", 0)
                MainActivity.getInstance().navigateTo(
                    60,
                    tabBundle
                )
            }

            // The info icon is shown only when the population count is 0 (see setTotalPopulation),
            // so this toast explains the "-" placeholder.
            R.id.image_view_total_population_info -> Toast.makeText(
                context,
                resources.getString(R.string.lbl_village_population_error_message),
                Toast.LENGTH_SHORT
            ).show()

            R.id.card_village_profile -> MainActivity.getInstance().navigateTo(58, null)

            // A tap on the sync icon starts a sync with type "M"; shouldAutoSync uses "A" for the
            // same path.
            R.id.image_sync_data -> startSyncTask("M")


            else -> {}
        }
    }

    /**
     * The order matters: views must be bound before listeners are attached and before the two
     * animations target mTextViewBlink.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_home, container, false)
        bindViews(view)
        setClickListeners()
        startBlinkAnimation()
        startMarqueeAnimation()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TxnManager.getInstance().reset()
        // Counts start loading before the sync checks, so the progress bars clear while any sync
        // dialog is on screen.
        launchCountsUpdate()

        // shouldAutoSync starts a sync itself when it returns true; only when it does not, and the
        // config's incr_type is 1, is the sync popup check run instead.
        if (!shouldAutoSync()) {
            val incrementalSyncType = ConfigApiManager.loadConfigResponse().incr_type
            if (incrementalSyncType == 1) {
                syncHelper.checkAndShowSyncPopup()
            }
        }
        // Runs on every view creation, so a mismatch between the trigger control and incr_type is
        // shown again each time the home screen opens.
        checkTriggerControl()
    }

    override fun onDestroyView() {
        // Cancelling here stops the coroutine at its next withContext switch, so results are not
        // written into views of a destroyed layout.
        countsJob?.cancel()
        countsJob = null
        super.onDestroyView()
    }

    /**
     * A status of true is handled as a failure and false as success. transactionType 1 uses a
     * short generic popup, and every other type uses the full status dialog. The progress dialog
     * is dismissed before posting to the UI thread, and the posted block updates the icon, the
     * pending count text and the upgrade navigation.
     */
    override fun onSyncResult(status: Boolean, message: String, showPopup: Boolean, transactionType: Int) {
        if (syncProgressDialog != null) {
            syncProgressDialog?.dismiss()
            syncProgressDialog = null
        }
        MainActivity.getInstance().runOnUiThread(Runnable {
            if (transactionType != 1) {
                if(dialogForSync == null){
                    dialogForSync = Dialog(MainActivity.getInstance())
                }
                // If the dialog from an earlier result is still on screen, this result leaves the
                // dialog and the sync icon unchanged, though the pending count and upgrade steps
                // below still run.
                if(!dialogForSync!!.isShowing ){
                    dialogForSync!!.setContentView(R.layout.popup_message_sync_status)
                    val title = dialogForSync!!.findViewById<TextView>(R.id.cphm_gen_title)
                    val msgBody = dialogForSync!!.findViewById<TextView>(R.id.cphm_gen_message_value)
                    val okButton = dialogForSync!!.findViewById<Button>(R.id.button_cphm_gen_message)
                    val txnFixButton = dialogForSync!!.findViewById<Button>(R.id.button_cphm_txn_fix)
                    title.text = MainActivity.getInstance().getString(R.string.sync_status)
                    if (status) {
                        mImgSyncData.setImageResource(R.drawable.sync_status_failed)
                        // A message containing "Invalid Device time" is swapped for the two
                        // localized device time strings joined by a tab; any other failure text is
                        // shown with the markers removed, so "server_error Timeout" becomes "
                        // Timeout".
                        if (message.contains("Invalid Device time")) {
                            msgBody.text = MainActivity.getInstance().getString(R.string.device_time_is_incorrect) + "\t" + MainActivity.getInstance().getString(R.string.please_reset_device_time_to_current_time)
                        } else {
                            msgBody.text = message.replace("server_error", "").replace("client_error", "")
                        }
                    } else {
                        msgBody.text = MainActivity.getInstance().getString(R.string.sync_success)
                        mImgSyncData.setImageResource(R.drawable.sync_success)
                    }

                    okButton.setOnClickListener {
                        dialogForSync!!.dismiss()
                    }

                    // The fix button closes the dialog and hands the same transactionType to
                    // TxnFixer.
                    txnFixButton.setOnClickListener {
                        dialogForSync!!.dismiss()
                        TxnFixer().startFix(transactionType)
                    }
                    // The fix button becomes visible only when defaultTxnError is true and
                    // hide_txn_fix_menu is false; otherwise it keeps the visibility set in the
                    // layout.
                    if (SessionUtils.getBooleanPreference("defaultTxnError") && !SessionUtils.getBooleanPreference("hide_txn_fix_menu")) {
                        txnFixButton.visibility = View.VISIBLE
                    }

                    // The dialog is filled even when showPopup is false, but it is only shown when
                    // showPopup is true.
                    if (showPopup) dialogForSync!!.show()
                }

            } else {
                if (!status) {
                    mImgSyncData.setImageResource(R.drawable.sync_success)
                    if (showPopup) {
                        // A new generic popup is built only when none exists or the old one is
                        // hidden, so a popup still on screen is reused and only its views are
                        // adjusted.
                        if (genericDialog == null || genericDialog?.isShowing == false) {
                            val message = MainActivity.getInstance().getString(R.string.sync_success_exm)
                            genericDialog = DialogHelper.builder.createMessagePopup(message, R.layout.generic_pop_up, false)
                        }
                        genericDialog!!.findViewById<View>(R.id.cphm_gen_title).visibility = View.GONE
                        genericDialog!!.findViewById<View>(R.id.button_cancel).visibility = View.GONE
                        genericDialog!!.findViewById<View>(R.id.button_ok).setOnClickListener {
                            genericDialog!!.dismiss()
                        }
                    }
                } else {
                    // For transactionType 1 a failure only changes the icon; no popup is shown.
                    mImgSyncData.setImageResource(R.drawable.sync_status_failed)
                }
            }
            // Recounting after each result lets the pending text reflect records still unsynced,
            // and clears it when none remain.
            val count = AppHelper.getUpdatedIndividualSyncCount()
            if (count > 0) {
                mTxtSyncPending.text = getString(R.string.sync_pending_message) + " " + count
            } else {
                mTxtSyncPending.text = ""
            }

            // Navigating with "RE-REGN" and setting isUpgraded follow a certificate error reported
            // during this sync.
            if (upgraded) {
                SessionUtils.putBooleanPreference("isUpgraded", true)
                val apkDownloadMap = Bundle()
                apkDownloadMap.putBoolean("RE-REGN", true)
                MainActivity.getInstance().navigateTo(0, apkDownloadMap)
            }
        })
    }

    /**
     * Called from SyncTask.doInBackground, so it runs on the AsyncTask worker thread, and the
     * sleep does not block the UI.
     */
    private fun runPushService(syncType: String?) {
        // The manager is built once, so it keeps the progress dialog that existed at the first
        // sync; the later dialogs created by startSyncTask are not passed to it.
        if (pushService == null) {
            pushService = SyncManager(syncProgressDialog, MainActivity.getInstance())
            pushService!!.setListener(this)
        }
        try {
            Thread.sleep(100)
        } catch (e: Exception) {
            // An interruption during the pause is handed to ResponseError, and the sync still
            // starts.
            ResponseError("Thread Exception Main dbPushService", e)
        }
        pushService?.startIncrementalSync(SyncTrigger.HOME_FRAGMENT, syncType,true, object : SyncErrorListener {
            // A certificate error does not open a dialog here; it only sets upgraded, and the
            // navigation happens when results are handled.
            override fun onCertificateError(string: String?) {
                upgraded = true
            }

            // Other errors go through the failure path of onSyncResult with transactionType 0 and
            // showPopup true, so the full status dialog appears with the error text (an empty
            // string when the error is null).
            override fun onSyncError(string: String?) {
                onSyncResult(true, string ?: "", true, 0)
            }
        })
    }

    /**
     * Adds up the rows of four pending follow-up queries in one SQL statement over the PAST90DAYS
     * range: two queries for type M (one with the controlled filter, one with the uncontrolled
     * filter), one for type E and one referral query. For example, 3 + 2 + 1 + 4 gives 10. If the
     * cursor has no row, the count stays 0.
     */
    private fun countFollowUp(): Int {
        val range = DateUtils2.getDateRange(DateFilterType.PAST90DAYS) as HashMap<String, String>
        val start = range["start_date"]
        val end = range["end_date"]

        val controlled = FollowUpQueries.buildPendingFollowUpPairQuery(
            start,
            end,
            FollowUpType.M.toString(),
            FollowUpRole.M_ASHA.roleName(),
            WorkPlanFragment.VILLAGE_FILTER_SQL + WorkPlanFragment.CONTROLLED_SQL, true
        )

        val uncontrolled = FollowUpQueries.buildPendingFollowUpPairQuery(
            start,
            end,
            FollowUpType.M.toString(),
            FollowUpRole.M_ASHA.roleName(),
            WorkPlanFragment.VILLAGE_FILTER_SQL + WorkPlanFragment.UNCONTROLLED_SQL, true
        )

        val workLocation = FollowUpQueries.buildPendingFollowUpPairQuery(
            start,
            end,
            FollowUpType.E.toString(),
            FollowUpRole.E_ASHA.roleName(),
            WorkPlanFragment.VILLAGE_FILTER_SQL, true
        )

        val referral = FollowUpQueries.buildReferralFollowUpQuery(start, end, WorkPlanFragment.VILLAGE_FILTER_SQL, true)

        // Each query becomes a subquery inside Count(*), so the outer SELECT returns one row with
        // one summed column.
        val followupQuery = "SELECT (Select Count(*) from ($controlled) as c2) + " +
                " (Select Count(*) from ($uncontrolled) as c3) +" +
                " (Select Count(*) from ($workLocation) as c4) + (Select Count(*) from ($referral) as c5)" +
                " AS FOLLOW_UP"

        // The cursor is closed before returning, and only column 0 of the first row is read.
        var cursor = MainActivity.getInstance().databaseHelper.getdbInstance().rawQuery(followupQuery, null)

        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }

        cursor.close()
        return count
    }

    /**
     * Looks up every view once; each lateinit field must be set here before any other method
     * touches it.
     */
    private  fun bindViews(view: View) {
        mTxtLastUpdate = view.findViewById(R.id.text_last_updated)
        mTxtTotalEnrolled = view.findViewById(R.id.text_total_enrolled_number)
        mCardPendingAction = view.findViewById(R.id.card_pending_action)
        mTxtPendingActionNumber = view.findViewById(R.id.text_pending_action_number)
        mCardFollowUp = view.findViewById(R.id.card_follow_up)
        mTxtFollowUpNumber = view.findViewById(R.id.text_follow_up_number)
        mCardLostPatients = view.findViewById(R.id.card_lost_patients)
        mTxtLostPatientNumber = view.findViewById(R.id.text_lost_patients_number)
        mCardEnrollment = view.findViewById(R.id.card_enrollment)
        mCardEnrollmentTotalPopulation = view.findViewById(R.id.card_total_enrolled_population)
        mCardVillageProfile = view.findViewById(R.id.card_village_profile)
        mTxtSyncPending = view.findViewById(R.id.text_sync_pending)
        mImgSyncData = view.findViewById(R.id.image_sync_data)
        mTotalPopulation = view.findViewById(R.id.text_total_population_value)
        mImagePopulationErrorInfo = view.findViewById(R.id.image_view_total_population_info)
        mTextViewBlink = view.findViewById(R.id.textBlink)
        mProgressEnrolled = view.findViewById(R.id.progressEnrolled)
        mProgressPendingAction = view.findViewById(R.id.progressPendingAction)
        mProgressFollowUp = view.findViewById(R.id.progressFollowUp)
        mProgressLostPatients = view.findViewById(R.id.progressLostPatients)


        if ("staging".equals("Staging", ignoreCase = true)) {
            mTextViewBlink.visibility = View.VISIBLE
        }

    }

    /**
     * Besides attaching the listeners, this sets the last-sync text once from
     * AppHelper.getLastSyncTimeText when the view is created; after that it changes only when the
     * view is created again.
     */
    @SuppressLint("SetTextI18n")
    private fun setClickListeners() {
        mTxtLastUpdate.text = resources.getString(R.string.sync_updated_date)+ " " + AppHelper.getLastSyncTimeText()
        mCardPendingAction.setOnClickListener(clickListener)
        mCardFollowUp.setOnClickListener(clickListener)
        mCardLostPatients.setOnClickListener(clickListener)
        mCardEnrollment.setOnClickListener(clickListener)
        mCardEnrollmentTotalPopulation.setOnClickListener(clickListener)
        mCardVillageProfile.setOnClickListener(clickListener)
        mImagePopulationErrorInfo.setOnClickListener(clickListener)
        mImgSyncData.setOnClickListener(clickListener)
    }

    /**
     * Adds up two pending follow-up queries over the PAST90DAYS range, one for type S and one for
     * type LA, so for example 5 + 2 gives 7. It returns 0 when the cursor has no row.
     */
    private fun countLostPatients(): Int {

        val range = DateUtils2.getDateRange(DateFilterType.PAST90DAYS) as HashMap<String, String>
        val start = range["start_date"]
        val end = range["end_date"]

        val lostPatients1 = FollowUpQueries.buildPendingFollowUpPairQuery(
            start,
            end,
            FollowUpType.S.toString(),
            FollowUpType.S.toString(),
            WorkPlanFragment.VILLAGE_FILTER_SQL,true
        )

        val lostPatients2 = FollowUpQueries.buildPendingFollowUpPairQuery(
            start,
            end,
            FollowUpType.LA.toString(),
            FollowUpRole.LA_ASHA.roleName(),
            WorkPlanFragment.VILLAGE_FILTER_SQL,true
        )

        val lostQuery = "SELECT (Select Count(*) from ($lostPatients1) as c1) +" +
                " (Select Count(*) from ($lostPatients2) as c2) AS LOST_PATIENTS"

        var cursor = MainActivity.getInstance().databaseHelper.getdbInstance().rawQuery(lostQuery, null)

        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }

        cursor.close()
        return count
    }

    /**
     * Animates the background color from white to red to white over 1500 ms, then runs backwards
     * and repeats forever.
     */
    private fun startBlinkAnimation() {
        val colorAnim: ObjectAnimator = ObjectAnimator.ofInt(mTextViewBlink, "backgroundColor", Color.WHITE, Color.RED, Color.WHITE)
        colorAnim.duration = 1500
        // ArgbEvaluator blends each color channel separately; without it, the animator would step
        // through the packed integer values and show unrelated colors between white and red.
        colorAnim.setEvaluator(ArgbEvaluator())
        colorAnim.repeatMode = ValueAnimator.REVERSE
        colorAnim.repeatCount = ValueAnimator.INFINITE
        colorAnim.start()
    }



    /**
     * Slides the banner from one screen width off the left edge to one width off the right edge
     * over 8000 ms and back, forever; on a 1080 px wide display it moves from -1080 to 1080.
     */
    private fun startMarqueeAnimation() {
        val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = windowManager.defaultDisplay?.width?.toFloat()
        val screenWidth = displayMetrics!!

        val animation = TranslateAnimation(
            -screenWidth,
            screenWidth,
            0f,
            0f
        )
        animation.duration = 8000
        animation.repeatCount = TranslateAnimation.INFINITE
        animation.repeatMode = TranslateAnimation.REVERSE
        // fillAfter keeps the view at the translated position between cycles instead of snapping
        // back.
        animation.fillAfter = true
        mTextViewBlink.startAnimation(animation)
    }

    /**
     * Uses the ALL date range rather than 90 days and adds three parts in one SELECT: the
     * missing-details query, the unscreened-adults query, and the row count of the CS uncontrolled
     * query.
     */
    private fun countPendingActions(): Int {
        val range = DateUtils2.getDateRange(FollowUpConstants.DateFilterType.ALL) as HashMap<String, String>
        val startDate = range["start_date"]
        val endDate = range["end_date"]

        val pendingUpdateQuery = FollowUpQueries.buildMissingDetailsQuery(true, null)
        val unscreenedAdultsQuery = FollowUpQueries.buildUnscreenedAdultsQuery(true, null)

        val confirmedScreeningRolloutQuery = FollowUpQueries.buildPendingUncontrolledQuery(
            startDate,
            endDate,
            FollowUpType.CS.toString(),
            FollowUpRole.CS_ASHA.roleName(),
            WorkPlanFragment.VILLAGE_FILTER_SQL
        )

        // The first two queries are placed straight into the expression as scalar subqueries, so
        // each must return a single value; only the third is wrapped in Count(*).
        val pendingActionQuery = "SELECT ($pendingUpdateQuery) + ($unscreenedAdultsQuery) + (Select Count(*) from ($confirmedScreeningRolloutQuery) as c) AS PENDING_ACTIONS"
        var cursor = MainActivity.getInstance().databaseHelper.getdbInstance().rawQuery(pendingActionQuery, null)

        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }

        cursor.close()
        return count
    }

    /**
     * Every call goes through the safe-call operator, so a null dialog does nothing. The spinner
     * is indeterminate and can't be cancelled, so it stays until onSyncResult or onPostExecute
     * dismisses it.
     */
    private fun showSyncProgress(pDialog: ProgressDialog?) {
        pDialog?.setTitle(
            MainActivity.getInstance().resources
                .getString(R.string.syncdata)
        )
        pDialog?.setMessage(
            MainActivity.getInstance().resources
                .getString(R.string.sync_in_progress_new)
        )
        pDialog?.isIndeterminate = true
        pDialog?.progress
        pDialog?.setCancelable(false)
        pDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        pDialog?.show()
    }

    /**
     * This is the only count query wrapped in a try block; when the query fails the enrolled
     * figure shows 0 instead of stopping the coroutine.
     */
    private fun countEnrolled(): Int {
        val enrolledQuery = FollowUpQueries.buildAgeRangeQuery(true, null, 0, 0)

        var count = 0
        try {
            var cursor = MainActivity.getInstance().databaseHelper.getdbInstance().rawQuery(enrolledQuery, null)
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0)
            }
            cursor.close()
        } catch (exception: Exception) {
            // a failed query leaves the count at 0
        }
        return count
    }

    private fun setTotalEnrolled(totalEnrolledCount: Int) {
        mTxtTotalEnrolled.text = totalEnrolledCount.toString()
        mProgressEnrolled.visibility = View.GONE
    }

    private fun setFollowUpCount(followUPCount: Int) {
        mTxtFollowUpNumber.text = followUPCount.toString()
        mProgressFollowUp.visibility = View.GONE
    }

    private fun setLostPatientCount(lostPatientCount: Int) {
        mTxtLostPatientNumber.text = lostPatientCount.toString()
        mProgressLostPatients.visibility = View.GONE
    }

    private fun setPendingActionCount(pendingActionsCount: Int) {
        mTxtPendingActionNumber.text = pendingActionsCount.toString()
        mProgressPendingAction.visibility = View.GONE
    }

    /**
     * When nothing is pending only the icon changes; the pending text is left as it was.
     */
    private fun setSyncPendingStatus(count: Int) {
        if (count > 0) {
            mTxtSyncPending.text = getString(R.string.sync_pending_message) + " " + count
            mImgSyncData.setImageResource(R.drawable.sync_staus_due)
        } else {
            mImgSyncData.setImageResource(R.drawable.sync_status_success)
        }
    }

    /**
     * A population of 0 is treated as missing: the view shows "-" and the info icon whose tap
     * explains why.
     */
    private fun setTotalPopulation(populationCount: Int) {
        if (populationCount != 0) {
            mTotalPopulation.text = populationCount.toString()
            mImagePopulationErrorInfo.visibility = View.GONE
        } else {
            mTotalPopulation.text = "-"
            mImagePopulationErrorInfo.visibility = View.VISIBLE
        }
    }

    /**
     * Stores the three displayed counts in MainActivity's saved state with workplanFragment 1. It
     * runs last in the counts coroutine, so the stored strings are the final numbers.
     */
    private fun openWorkPlan() {
        val bundle = Bundle()
        bundle.putInt("workplanFragment", 1)
        bundle.putString("pendingActionItemCount", mTxtPendingActionNumber.text.toString())
        bundle.putString("followUpActionItemCount", mTxtFollowUpNumber.text.toString())
        bundle.putString("lostTrackPatientActionItemCount", mTxtLostPatientNumber.text.toString())
        MainActivity.getInstance().setSavedState(bundle)
    }

    /**
     * As an inner class the task holds a reference to the fragment, which it needs to read and
     * write upgraded, the dialog field and the views.
     */
    @SuppressLint("StaticFieldLeak")
    inner class SyncTask : AsyncTask<String, Void, Void>() {
        override fun doInBackground(vararg params: String): Void? {
            // upgraded is cleared before each sync so an upgrade from an earlier run doesn't
            // trigger navigation again.
            upgraded = false
            runPushService(params[0])
            return null
        }

        /**
         * Runs on the main thread after doInBackground returns, and repeats the dialog dismissal,
         * pending count update and upgrade navigation that onSyncResult also performs.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            if (syncProgressDialog != null) {
                syncProgressDialog?.dismiss()
                syncProgressDialog = null
            }
            val count = AppHelper.getUpdatedIndividualSyncCount()
            if (count > 0) {
                mTxtSyncPending.text = getString(R.string.sync_pending_message) + " " + count
            } else {
                mTxtSyncPending.text = ""
            }
            if (upgraded) {
                SessionUtils.putBooleanPreference("isUpgraded", true)
                val apkDownloadMap = Bundle()
                apkDownloadMap.putBoolean("RE-REGN", true)
                MainActivity.getInstance().navigateTo(0, apkDownloadMap)
            }
        }
    }

    /**
     * Starts an automatic sync only when all four checks pass: syncStatusLogin is true, the
     * cut-off preference is above 0, the time since lastSyncTime has reached the cut-off, and
     * someProcessRunning is false. The cut-off is compared directly with the value
     * TimeUtils.getTimeDifference returns; with a cut-off of 60, a difference of 75 starts a sync
     * and 45 does not.
     */
    private fun shouldAutoSync(): Boolean {

        val lastSyncTime = SessionUtils.getStringPreference("lastSyncTime")
        val syncDiffTime: Long =
            TimeUtils.getTimeDifference(lastSyncTime!!.toLong(), System.currentTimeMillis())
        val syncTime =
            SessionUtils.getIntPreference("state_auto_sync_cut_off_time")
                .toLong()

        // A cut-off of 0 or less turns auto sync off whatever time has passed.
        if (SessionUtils.getBooleanPreference("syncStatusLogin")
            && syncTime > 0
            && syncDiffTime >= syncTime && !SessionUtils.getBooleanPreference("someProcessRunning")
        ) {
            startSyncTask("A")
            return true
        } else {
            return false
        }
    }

    /**
     * Without a network no dialog or task is created; the no-internet dialog is shown instead.
     */
    private fun startSyncTask(syncType: String?) {
        val isConnected = NetworkUtils.isNetworkAvailable(MainActivity.getInstance())
        if (isConnected) {
            syncProgressDialog = ProgressDialog(MainActivity.getInstance())
            showSyncProgress(syncProgressDialog)
            // The new progress dialog is already showing before the task starts, and the task's
            // completion or a sync result dismisses it.
            SyncTask().execute(syncType)
        } else {
            AppHelper.showNoInternetDialog(MainActivity.getInstance())
        }
    }

    /**
     * For example, a saved value of "true" with incr_type 0, or "false" with incr_type 1, shows
     * the alert. Any other value, including null, or any other incr_type, shows nothing.
     */
    private fun checkTriggerControl(){
            val incrementalSyncClearTableControlValue =
            TriggerOperations.getTriggerControl(MainActivity.getInstance().databaseHelper.getdbInstance())
            val incrementalSyncType = ConfigApiManager.loadConfigResponse().incr_type

            // the saved trigger control value must agree with the configured incremental sync type
            if ("true".equals(incrementalSyncClearTableControlValue, ignoreCase = true) && incrementalSyncType == 0 ||
                "false".equals(incrementalSyncClearTableControlValue, ignoreCase = true) && incrementalSyncType == 1
            ) {
                    ConfigApiManager.showAlertDialog(
                    MainActivity.getInstance(),
                    getString(R.string.trigger_control_error_title),
                    getString(R.string.trigger_control_error_message),
                    getString(R.string.ok), {}, null,
                ) { }
            }
    }

    // counts are queried in the background and shown on the main thread
    @SuppressLint("SetTextI18n")
    private fun launchCountsUpdate(){
        // The queries run one after another on the IO dispatcher, and each result is posted on its
        // own, so the progress bars disappear in this order: population, sync status, enrolled,
        // pending actions, lost patients, follow-ups.
        countsJob = CoroutineScope(Dispatchers.IO).launch {
            val totalPopulation = FollowUpQueries.getTotalPopulation()
            withContext(Dispatchers.Main) {
                setTotalPopulation(totalPopulation)
            }

            // When syncStatus is false the failed icon is shown and the pending count is not
            // queried.
            if (!SessionUtils.getBooleanPreference("syncStatus")) {
                withContext(Dispatchers.Main) {
                    mImgSyncData.setImageResource(R.drawable.sync_status_failed)
                }
            } else {
                val pendingSyncCount = AppHelper.getUpdatedIndividualSyncCount()
                withContext(Dispatchers.Main) {
                    setSyncPendingStatus(pendingSyncCount)
                }
            }

            val enrolledCount = countEnrolled()
            withContext(Dispatchers.Main) {
                setTotalEnrolled(enrolledCount)
            }

            val pendingActionsCount = countPendingActions()
            withContext(Dispatchers.Main) {
                setPendingActionCount(pendingActionsCount)
            }

            val lostPatientCount = countLostPatients()
            withContext(Dispatchers.Main) {
                setLostPatientCount(lostPatientCount)
            }

            val followUPCount = countFollowUp()
            withContext(Dispatchers.Main) {
                setFollowUpCount(followUPCount)
            }
            // Saving the work plan state waits until all counts are set, so the strings it copies
            // are the final numbers rather than the layout defaults.
            withContext(Dispatchers.Main){
                openWorkPlan()
            }
        }
    }


}
