/*
 * Shows and edits one month's TB screening and treatment incentive figures for the current
 * sub-center. onCreateView binds the views, fills the year and month spinners, loads staff counts
 * by category, then fills the form either from the editable inputs or as a read-only view of
 * stored metrics. Each numerator and denominator pair is validated and turned into a percentage,
 * an incentive category and per-role amounts, and the category is written back into the shared
 * program model. The selected year, spinner month position, cut-off day and staff counts are
 * fields shared by every handler. Saving sends the two entries, screening then treatment, to the
 * view model.
 */
package app.incentive.tb

import adapters.DropDownAdapter
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.callback.ValueCallback
import app.dialog.DateUtils
import app.dialog.MessageDialogs
import app.incentive.calculator.IncentiveAmountCalculator
import app.incentive.calculator.IncentiveCalculator
import app.incentive.model.IncentiveDetail
import app.util.MathUtils
import app.util.AppHelper
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics
import org.daldanex.ncd.anm.staging.R

/**
 * Fields marked lateinit are assigned only in bindViews, so bindViews has to run before any method
 * that reads them.
 */
class TbIncentiveFragment : IncentiveFragment() {
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Month as a zero-based spinner position; code adds 1 where a one-based month is needed, so
     * position 4 becomes month 5.
     */
    private var selectedMonth: Int = -1
    /**
     * Last percentage computed from valid screening input; invalid input leaves the old value here
     * and only the display is reset to 0.
     */
    private var screeningPercent: Int = 0
    private var treatmentPercent: Int = 0
    /**
     * Day of the month after which last month's entry closes; it is joined onto the current
     * year-month to build the cut-off date.
     */
    private var cutOffDate = 0
    /**
     * Staff counts start at 0 and are overwritten by loadStaffCounts; an entry may set one to
     * null, and all four are passed to the amount calculator.
     */
    private var anmCount: Int? = 0
    private var mpwCount: Int? = 0
    private var ashaCount: Int? = 0
    private var mlhpCount: Int? = 0
    private var selectedYear: String = ""
    private var listener: ValueCallback? = null

    private lateinit var screeningNumerator : EditText
    private lateinit var screeningDenominator: EditText
    private lateinit var screenedApprovedStatus: TextView
    private lateinit var screeningErrorMessage: TextView
    private lateinit var treatmentNumerator: EditText
    private lateinit var treatmentDenominator: EditText
    private lateinit var treatmentApprovedStatus: TextView
    private lateinit var treatmentErrorMessage: TextView
    private lateinit var treatmentInfo: TextView
    private lateinit var searchButton: Button
    private lateinit var screeningPercentage: Button
    private lateinit var referredMlhpAmount: TextView
    private lateinit var referredAnmAmount: TextView
    private lateinit var referredAshaAmount: TextView
    private lateinit var treatmentPercentage: Button
    private lateinit var receivedTreatmentMlhpAmount: TextView
    private lateinit var receivedTreatmentAnmAmount: TextView
    private lateinit var receivedTreatmentAshaAmount: TextView
    private lateinit var saveButton: Button
    private lateinit var healthWorkerNumber: TextView
    private lateinit var yearSpinner: Spinner
    private lateinit var monthSpinner: Spinner
    private lateinit var previousMonthIncentiveInfo: TextView

    /**
     * Only the arguments given here set the program, listener, year, month and cut-off day; no
     * Bundle arguments are read back in the shown code.
     */
    companion object Factory {
        fun newInstance(
            program: ProgramMetrics,
            currentYear: Int,
            currentMonth: Int,
            mCutOffDate: Int,
            listener: ValueCallback?
        ) = TbIncentiveFragment().apply {
            this.program = program
            this.listener = listener
            this.selectedYear = currentYear.toString()
            this.selectedMonth = currentMonth
            this.cutOffDate = mCutOffDate
        }
    }

    @SuppressLint("SetTextI18n")
    private fun loadStaffCounts() {
        // Counts are fetched for the current sub-center; if the call returns null, the counts keep
        // their earlier values.
        val healthCenterID = AppHelper.getSubcenter().id
        val staffCount = IncentiveCalculator.getStaffCounts(healthCenterID)

        staffCount?.let {
            // Each entry sets the count for its category code; a repeated code overwrites the
            // earlier value, and any other code only prints a line to stdout.
            for (i in 0 until it.size) {
                val category = it[i].categoryId
                // staff category codes of the sub-center staff list
                when (category) {
                    "28" -> {
                        mpwCount = it[i].count
                    }
                    "25" -> {
                        mlhpCount = it[i].count
                    }
                    "9" -> {
                        ashaCount = it[i].count
                    }
                    "4" -> {
                        anmCount = it[i].count
                    }
                    else -> {
                        print("Sub-Center has neither ANM nor ASHA or MLHP")
                    }
                }
            }
        }
        // ANM and MPW are shown as one total: ANM 2 plus MPW 1 gives "ANM/MPW = 3". A null
        // anmCount shows as the text null.
        val healthStaff = if (anmCount != null) anmCount?.plus(mpwCount!!) else null

        healthWorkerNumber.text =
            resources.getString(R.string.staff_count) + ":-  ANM/MPW = " + healthStaff + " | ASHA = " + ashaCount + " | MLHP = " + mlhpCount
    }

    private fun clearFields() {
        screeningNumerator.setText("")
        screeningDenominator.setText("")
        treatmentNumerator.setText("")
        treatmentDenominator.setText("")
    }

    private fun disableInputs() {
        screeningNumerator.isEnabled = false
        screeningDenominator.isEnabled = false
        treatmentNumerator.isEnabled = false
        treatmentDenominator.isEnabled = false
        saveButton.isEnabled = false
        saveButton.alpha = 0.5F
    }

    /**
     * Takes a one-based month and can only disable inputs; it never re-enables them, so callers
     * wanting editing must call enableInputs themselves.
     */
    private fun restrictEditing(selectedYear: String, selectedMonth: Int) {
        // Every branch does the same thing, so the when acts as an OR: two or more months back, a
        // past year after the cut-off day, an earlier month of this year after the cut-off day, or
        // a month number above the current one. The last branch looks at the month alone.
        when {
            DateUtils.monthsBetween(selectedYear.toInt(), selectedMonth) >= 2 -> disableInputs()
            // Years are compared as strings, which matches numeric order only while both have the
            // same number of digits.
            DateUtils.getCurrentYear() > selectedYear && DateUtils.getTodayDayOfMonth() > cutOffDate -> disableInputs()
            DateUtils.getCurrentYear() == selectedYear && DateUtils.getCurrentMonth() > selectedMonth && DateUtils.getTodayDayOfMonth() > cutOffDate -> disableInputs()
            selectedMonth > DateUtils.getCurrentMonth() -> disableInputs()
        }
    }

    private fun enableInputs() {
        screeningNumerator.isEnabled = true
        screeningDenominator.isEnabled = true
        treatmentNumerator.isEnabled = true
        treatmentDenominator.isEnabled = true
        saveButton.isEnabled = true
        saveButton.alpha = 1F
    }

    @SuppressLint("SetTextI18n")
    private fun bindViews(view: View) = with(view) {
        val lastSyncedOn: TextView = findViewById(R.id.tb_last_synced_on_tv)
        lastSyncedOn.text = this@TbIncentiveFragment.resources.getString(R.string.last_sync_status) + " " + DateUtils.getLastSyncTime()
        healthWorkerNumber = findViewById(R.id.tb_health_worker_number_tv)
        screeningNumerator = findViewById(R.id.tb_screening_numerator)
        screeningDenominator = findViewById(R.id.tb_screening_denominator)
        screenedApprovedStatus = findViewById(R.id.txt_TB_screening_approved)
        screeningErrorMessage = findViewById(R.id.txtTBScreeningErrorMessage)
        treatmentNumerator = findViewById(R.id.treatment_tb_numerator)
        treatmentDenominator = findViewById(R.id.treatment_tb_denominator)
        treatmentApprovedStatus = findViewById(R.id.txt_TB_treatment_approved)
        treatmentErrorMessage = findViewById(R.id.txtTBTreatmentErrorMessage)
        treatmentInfo = findViewById(R.id.tb_patients_treatment_info_note)
        screeningPercentage = findViewById(R.id.tb_screening_percentage)
        referredMlhpAmount = findViewById(R.id.tb_referred_for_screening_mlhp_value)
        referredAnmAmount = findViewById(R.id.tb_referred_for_screening_anm_value)
        referredAshaAmount = findViewById(R.id.tb_referred_for_screening_asha_value)
        treatmentPercentage = findViewById(R.id.treatment_tb_percentage)
        receivedTreatmentMlhpAmount = findViewById(R.id.tb_patients_treatment_mlhp_value)
        receivedTreatmentAnmAmount = findViewById(R.id.tb_patients_treatment_anm_value)
        receivedTreatmentAshaAmount = findViewById(R.id.tb_patients_treatment_asha_value)
        saveButton = findViewById(R.id.TbDataSave)
        searchButton = findViewById(R.id.search_tb_Incentive)
        yearSpinner = findViewById(R.id.tb_yearSpinner)
        monthSpinner = findViewById(R.id.tb_monthSpinner)
        previousMonthIncentiveInfo = findViewById(R.id.monthly_incentive_cycle_tb_tv)
    }

    @SuppressLint("SetTextI18n")
    private fun setupSpinners() {
        // Staff counts load before the spinners and handlers are wired, so the amounts worked out
        // later use the counts of this sub-center.
        loadStaffCounts()
        // The adapter is built only when the fragment has an activity; with none, the spinner gets
        // a null adapter.
        yearSpinner.adapter = activity?.let { DropDownAdapter(it, DateUtils.yearRange) }
        // A year given through the factory wins; otherwise the current year is selected. indexOf
        // gives -1 when the string is not in yearRange.
        if(selectedYear.isNotEmpty()){
            yearSpinner.setSelection(DateUtils.yearRange.indexOf(selectedYear))
        } else{
            yearSpinner.setSelection(DateUtils.yearRange.indexOf(DateUtils.getCurrentYear()))
        }
        monthSpinner.adapter = activity?.let { DropDownAdapter(it, DateUtils.monthNames) }
        // Restores the stored position. The listeners below then keep selectedYear and
        // selectedMonth in step with the user's choice.
        monthSpinner.setSelection(selectedMonth)

        // Spinner item selection Listener
        yearSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedYear = DateUtils.yearRange[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        monthSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedMonth = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Search first reports the chosen year and zero-based month to the callback, then decides
        // whether the form can be edited.
        searchButton.setOnClickListener {
            listener?.applyValue(selectedYear, selectedMonth)

            // The month is shifted to one-based, so spinner position 0 is passed as month 1.
            val monthDiff = DateUtils.monthsBetween(selectedYear.toInt(), selectedMonth.plus(1))
            val today = DateUtils.getTodayDate()
            // With cutOffDate 10 this gives the current year-month followed by "-10", which is
            // then compared with today's date.
            val cutOff = DateUtils.getCurrentYearMonth() + "-" + cutOffDate
            val isPastCutOff: Boolean = DateUtils.isBeforeLatest(today, cutOff)
            // && binds tighter than ||, so this reads as (one month back and not past the cut-off)
            // or (this year and this month).
            if ((monthDiff == 1) && !isPastCutOff ||
                (selectedYear == DateUtils.getCurrentYear()) && selectedMonth+1 == DateUtils.getCurrentMonth()) {
                // current month, or previous month before the cut-off: inputs stay editable
                enableInputs()
            } else {
                // Outside the edit window, stored TB metrics decide the path: with metrics, the
                // editing check runs and the review-period note is shown; without them, the inputs
                // are emptied first. The fields are not refilled from the model here.
                val metrics = program.programIncentiveMatics?.latest?.tbMetrics
                if (metrics != null) {
                    restrictEditing(selectedYear, selectedMonth.plus(1))
                    showPreviousMonthInfo()
                } else {
                    clearFields()
                    restrictEditing(selectedYear, selectedMonth.plus(1))
                }
            }
        }

        // Both calculations run again before saving, which also refreshes the percentages and
        // amounts on screen. These locals hide the Int fields of the same names.
        saveButton.setOnClickListener {
            val screeningPercent = calculateScreeningPercent()
            val treatmentPercent = calculateTreatmentPercent()
            // "pass" and "0" are the two results treated as acceptable; every other value from
            // validateValues is an error text, and either pair failing blocks the save.
            if (!(((screeningPercent.contentEquals("pass"))
                        || (screeningPercent.contentEquals("0")))
                        && (((treatmentPercent.contentEquals("pass"))
                        || (treatmentPercent.contentEquals("0")))))) {
                val errorMsg = resources.getString(R.string.incentive_validation_error_info)
                MessageDialogs.showMessage(context, errorMsg)
            } else {
                // Entries are added screening first, then treatment, each carrying the raw text of
                // its fields and today's date.
                val incentiveList = ArrayList<IncentiveDetail>()
                val screeningDetails = IncentiveDetail()
                screeningDetails.numerator = screeningNumerator.text.toString()
                screeningDetails.denominator = screeningDenominator.text.toString()
                screeningDetails.entryDate = DateUtils.getTodayDate()
                incentiveList.add(screeningDetails)


                val treatmentDetails = IncentiveDetail()
                treatmentDetails.numerator = treatmentNumerator.text.toString()
                treatmentDetails.denominator = treatmentDenominator.text.toString()
                treatmentDetails.entryDate = DateUtils.getTodayDate()
                incentiveList.add(treatmentDetails)

                getViewModel()?.setItems(3, incentiveList)
            }
        }
    }

    /**
     * Copies only the stored numerators and denominators, so percentages and amounts can then be
     * worked out again from the inputs.
     */
    private fun populateNumbers(program: ProgramMetrics) {
        val metrics = program.programIncentiveMatics?.latest?.tbMetrics
        screeningNumerator.setText(metrics?.screening?.numerator)
        screeningDenominator.setText(metrics?.screening?.denominator)
        treatmentNumerator.setText(metrics?.treatment?.numerator)
        treatmentDenominator.setText(metrics?.treatment?.denominator)
    }

    @SuppressLint("SetTextI18n")
    private fun populateMetrics(program: ProgramMetrics) {
        val metrics = program.programIncentiveMatics?.latest?.tbMetrics
        screeningNumerator.setText(metrics?.screening?.numerator)
        screeningDenominator.setText(metrics?.screening?.denominator)
        // If the metrics or a part of them is null, Kotlin string building shows the text null in
        // the status label.
        screenedApprovedStatus.text = metrics?.screening?.approvalStatus + " " + metrics?.screening?.approvalRemarks
        screeningPercentage.text = DateUtils.boldWithPercent(metrics?.screening?.percentage)
        screeningPercentage.setBackgroundResource(DateUtils.getIncentiveDrawable(metrics?.screening?.incentiveCategory))
        referredMlhpAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(metrics?.screening?.mlhpAmount)
        referredAnmAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(metrics?.screening?.anmAmount)
        referredAshaAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(metrics?.screening?.ashaAmount)

        treatmentNumerator.setText(metrics?.treatment?.numerator)
        treatmentDenominator.setText(metrics?.treatment?.denominator)
        treatmentApprovedStatus.text = metrics?.treatment?.approvalStatus + " " + metrics?.treatment?.approvalRemarks
        treatmentPercentage.text = DateUtils.boldWithPercent(metrics?.treatment?.percentage)
        treatmentPercentage.setBackgroundResource(DateUtils.getIncentiveDrawable(metrics?.treatment?.incentiveCategory))
        receivedTreatmentMlhpAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(metrics?.treatment?.mlhpAmount)
        receivedTreatmentAnmAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(metrics?.treatment?.anmAmount)
        receivedTreatmentAshaAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(metrics?.treatment?.ashaAmount)
    }

    @SuppressLint("SetTextI18n")
    private fun showScreeningAmounts(percentage: Int) {
        val incentive = IncentiveAmountCalculator.getIncentiveAmounts(
            percentage,
            anmCount,
            ashaCount,
            mlhpCount,
            mpwCount
        )
        for ((key, value) in incentive) {
            when (key) {
                resources.getString(R.string.anm_tv) -> referredAnmAmount.text =
                    resources.getString(R.string.rs_sympbol) + value
                resources.getString(R.string.asha_tv) -> referredAshaAmount.text =
                    resources.getString(R.string.rs_sympbol) + value
                resources.getString(R.string.mlhp_tv) -> referredMlhpAmount.text =
                    resources.getString(R.string.rs_sympbol) + value
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showTreatmentAmounts(percentage: Int) {
        val incentive = IncentiveAmountCalculator.getIncentiveAmounts(
            percentage,
            anmCount,
            ashaCount,
            mlhpCount,
            mpwCount
        )
        for ((key, value) in incentive) {
            when (key) {
                resources.getString(R.string.anm_tv) -> receivedTreatmentAnmAmount.text =
                    resources.getString(R.string.rs_sympbol) + value
                resources.getString(R.string.asha_tv) -> receivedTreatmentAshaAmount.text =
                    resources.getString(R.string.rs_sympbol) + value
                resources.getString(R.string.mlhp_tv) -> receivedTreatmentMlhpAmount.text =
                    resources.getString(R.string.rs_sympbol) + value
            }
        }
    }

    /**
     * Runs once when the view is created and chooses between live editing and a read-only display
     * of stored metrics.
     */
    private fun refreshData() {
        val monthDiff = DateUtils.monthsBetween(selectedYear.toInt(), selectedMonth.plus(1))
        val today = DateUtils.getTodayDate()
        val cutOff = DateUtils.getCurrentYearMonth() + "-" + cutOffDate
        val isPastCutOff: Boolean = DateUtils.isBeforeLatest(today, cutOff)
        // Unlike the search handler, this compares the zero-based position directly with
        // getCurrentMonthIndex instead of adding 1.
        if ((monthDiff == 1) && !isPastCutOff ||
                selectedYear == DateUtils.getCurrentYear() && selectedMonth == DateUtils.getCurrentMonthIndex()) {
            // In the edit window the stored inputs are loaded and the percentages are computed
            // locally, not taken from the stored results.
            return refreshFromProgram()
        } else {
            val metrics = program.programIncentiveMatics?.latest?.tbMetrics
            if (metrics != null) {
                restrictEditing(selectedYear, selectedMonth.plus(1))
                // Inputs are restricted first, then the stored results and the review-period note
                // are shown.
                populateMetrics(program)
                showPreviousMonthInfo()
            } else {
                clearFields()
                restrictEditing(selectedYear, selectedMonth.plus(1))
            }
        }
    }

    /**
     * populateNumbers must run before calculatePercentages, because the calculations read the text
     * fields.
     */
    private fun refreshFromProgram() {
        populateNumbers(program)
        calculatePercentages()
    }

    @SuppressLint("SetTextI18n")
    private fun calculatePercentages() {
        //Screening
        calculateScreeningPercent()
        //Treatment
        calculateTreatmentPercent()
    }

    /**
     * Returns validateValues' result so the save handler can gate on it; the screen and model are
     * updated as a side effect.
     */
    private fun calculateScreeningPercent(): String {
        val validation = IncentiveAmountCalculator
            .validateValues(
                screeningNumerator.text.toString(),
                screeningDenominator.text.toString()
            )
        if (validation.contentEquals("pass")) {
            screeningErrorMessage.visibility = View.GONE
            // Parsing follows a "pass" result only, so both texts are expected to be whole numbers
            // at this point.
            val numerator = Integer.parseInt(screeningNumerator.text.toString())
            val denominator = Integer.parseInt(screeningDenominator.text.toString())
            screeningPercent =
                MathUtils
                    .calculatePercentage(
                        numerator,
                        denominator
                    )
            // The percentage is turned into an incentive category for the screening key, and that
            // category picks the button background and the rate behind the amounts.
            val percentage = MathUtils
                .getIncentiveCategory(
                    screeningPercent,
                    "NIKSHAY_TB_SCREEN"
                )
            screeningPercentage.setBackgroundResource(DateUtils.getIncentiveDrawable(percentage))
            screeningPercentage.text = DateUtils.boldWithPercent(screeningPercent.toString())
            // The rate is converted to text and parsed as an Int before it is passed on as the
            // amount input.
            showScreeningAmounts(Integer.parseInt(IncentiveAmountCalculator.getIncentiveRate(percentage).toString()))
            // Writes the category into the shared program model when tbMetrics and screening
            // exist, so later reads of the model see this value.
            program.programIncentiveMatics?.latest?.tbMetrics?.screening?.incentiveCategory = percentage
        } else {
            // A "0" result in any letter case resets the display without an error message; any
            // other text is shown as the error.
            if (!validation.equals("0", true)) {
                screeningErrorMessage.visibility = View.VISIBLE
                screeningErrorMessage.text = validation
            } else {
                screeningErrorMessage.visibility = View.GONE
            }
            // Invalid or empty input is shown as 0 percent with the category and amounts that 0
            // yields, and that category is also stored in the model.
            val percentage = MathUtils
                .getIncentiveCategory(
                    0,
                    "NIKSHAY_TB_SCREEN"
                )
            screeningPercentage.setBackgroundResource(DateUtils.getIncentiveDrawable(percentage))
            screeningPercentage.text = DateUtils.boldWithPercent("0")
            showScreeningAmounts(0)
            program.programIncentiveMatics?.latest?.tbMetrics?.screening?.incentiveCategory = percentage
        }
        return validation
    }

    /**
     * Mirrors the screening calculation using the treatment fields and key, and also controls the
     * treatment info note.
     */
    private fun calculateTreatmentPercent(): String {
        val validation = IncentiveAmountCalculator
            .validateValues(
                treatmentNumerator.text.toString(),
                treatmentDenominator.text.toString()
            )
        if (validation.contentEquals("pass")) {
            treatmentErrorMessage.visibility = View.GONE
            // The info note is hidden for valid input and for error text, and is shown only when
            // validation returns "0".
            treatmentInfo.visibility = View.GONE
            val numerator = Integer.parseInt(treatmentNumerator.text.toString())
            val denominator = Integer.parseInt(treatmentDenominator.text.toString())
            treatmentPercent =
                MathUtils
                    .calculatePercentage(
                        numerator,
                        denominator
                    )
            val percentage = MathUtils
                .getIncentiveCategory(
                    treatmentPercent,
                    "NIKSHAY_TB_TREAT"
                )
            treatmentPercentage.setBackgroundResource(DateUtils.getIncentiveDrawable(percentage))
            treatmentPercentage.text = DateUtils.boldWithPercent(treatmentPercent.toString())
            showTreatmentAmounts(Integer.parseInt(IncentiveAmountCalculator.getIncentiveRate(percentage).toString()))
            // Stores the treatment category in the shared model in the same way as screening.
            program.programIncentiveMatics?.latest?.tbMetrics?.treatment?.incentiveCategory = percentage
        } else {
            if (!validation.equals("0", true)) {
                treatmentErrorMessage.visibility = View.VISIBLE
                treatmentErrorMessage.text = validation
                treatmentInfo.visibility = View.GONE
            } else {
                treatmentErrorMessage.visibility = View.GONE
                treatmentInfo.visibility = View.VISIBLE
            }
            val percentage = MathUtils
                .getIncentiveCategory(
                    0,
                    "NIKSHAY_TB_TREAT"
                )
            treatmentPercentage.setBackgroundResource(DateUtils.getIncentiveDrawable(percentage))
            treatmentPercentage.text = DateUtils.boldWithPercent("0")
            showTreatmentAmounts(0)
            program.programIncentiveMatics?.latest?.tbMetrics?.treatment?.incentiveCategory = percentage
        }
        return validation
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Order matters: views are bound before setupSpinners writes the staff label, and
        // refreshData runs last once the handlers and counts exist.
        val view = inflater.inflate(R.layout.fragment_incentive_tb, container, false)
        bindViews(view)
        setupSpinners()
        refreshData()
        return view
    }

    /**
     * Only the numerator fields lose their error marker and focus on pause; the denominators are
     * left as they are.
     */
    override fun onPause() {
        super.onPause()
        screeningNumerator.error = null
        screeningNumerator.clearFocus()
        treatmentNumerator.error = null
        treatmentNumerator.clearFocus()
    }

    @SuppressLint("SetTextI18n")
    private fun showPreviousMonthInfo() {
        // Builds a range from "1st" of the selected month to its day count, then the year. The
        // zero-based selectedMonth is passed to both DateUtils calls.
        previousMonthIncentiveInfo.text =
            resources.getString(R.string.incentive_previous_month_info_title) +  " " + "1st " + DateUtils.getMonthName(selectedMonth) + " to " + DateUtils.getDaysInMonth(selectedMonth) + " " + DateUtils.getMonthName(selectedMonth) + " " + selectedYear + ". " + resources.getString(R.string.incentive_previous_month_info_sub_title)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    /**
     * Empties viewCache. In the code shown no entry is ever added to it.
     */
    override fun clearViews() {
        viewCache.clear()
    }

}
