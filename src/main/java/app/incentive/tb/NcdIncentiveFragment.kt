/*
 * Shows monthly NCD incentive indicators for the current subcenter: hypertension, diabetes and
 * oral screening, plus hypertension and diabetes treatment. Each indicator has counts, a
 * percentage button coloured by status, and amounts per worker type. onCreateView binds the views,
 * loads staff counts, fills the spinners and calls refreshData. refreshData either recomputes the
 * month live through updateIndicators and the per-indicator update methods, or shows the stored
 * values of the ProgramMetrics passed to Factory.create through bindIncentive. The live path
 * writes each status code back into program's ncdIncentiveData and prices it with the staff
 * counts, so updateStaffCount has to run first. The spinners only record selectedYear and
 * selectedMonth; the search button reads them and chooses between live data, stored data and an
 * error toast.
 */
package app.incentive.tb

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import adapters.DropDownAdapter
import app.callback.ValueCallback
import app.dialog.DateUtils
import app.incentive.calculator.IncentiveAmountCalculator
import app.incentive.calculator.IncentiveCalculator
import app.incentive.model.NcdIncentiveData
import app.resources.ResourceIds
import app.util.AppHelper
import app.util.ComparisonUtils
import app.util.MathUtils
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics
import org.daldanex.ncd.anm.staging.R

/**
 * program and the clearViews hook come from IncentiveFragment; instances are meant to come from
 * Factory.create so that the fields it sets are in place before onCreateView.
 */
class NcdIncentiveFragment : IncentiveFragment() {

    /**
     * Receives the chosen year string and zero-based month on every search, before the search
     * decides what to show; when create is given null, nothing is notified.
     */
    private var listener: ValueCallback? = null
    /**
     * Emptied by clearViews when the view is destroyed; nothing in this class adds entries to it.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Day of the month. onSearchClick and refreshData append it to the current year-month as
     * "<year-month>-<day>" to build the cut-off date, which decides whether the previous month is
     * still computed live.
     */
    private var cutOffDate = 0
    /**
     * Kept as a string because it is matched against DateUtils.yearRange entries. When empty,
     * setupSpinners falls back to the current year.
     */
    private var selectedYear: String = ""
    /**
     * Zero-based month index matching the month spinner position. Every date check adds one before
     * comparing with DateUtils month numbers, so position 2 becomes month 3. create replaces the
     * -1 default.
     */
    private var selectedMonth: Int = -1
    private lateinit var oralScreenedApprovedView: TextView

    companion object Factory {
        /**
         * Everything goes into plain fields rather than the arguments Bundle, so the values exist
         * only on instances made here. A fragment that the system re-creates through the
         * no-argument constructor starts from the field defaults. currentMonth is stored as given
         * and later used directly as the spinner position.
         */
        fun create(program: ProgramMetrics, currentYear: Int, currentMonth: Int, mCutOffDate: Int, mTotalTargetPopulation: Int, listener: ValueCallback?): NcdIncentiveFragment {
            val fragment = NcdIncentiveFragment()
            fragment.program = program
            fragment.listener = listener
            fragment.selectedYear = currentYear.toString()
            fragment.selectedMonth = currentMonth
            fragment.cutOffDate = mCutOffDate
            fragment.totalTargetPopulation = mTotalTargetPopulation
            return fragment
        }
    }

    /**
     * Total population that each screening indicator scales by its record's percentage.
     * updateIndicators computes live values only when ComparisonUtils.isSet accepts this value
     * against 0; otherwise it blanks the percentage buttons and shows the population error
     * messages.
     */
    private var totalTargetPopulation =0;

    //Health care counts
    private var anmCount:Int? = 0
    /**
     * Together with anmCount, these counts are filled by updateStaffCount from each staff entry's
     * staffId. They stay 0 when no entry has the matching code, and every amount method hands all
     * four to IncentiveAmountCalculator.
     */
    private var mpwCount:Int? = 0
    private var ashaCount:Int? = 0
    private var mlhpCount:Int? = 0
    /**
     * Holds the staff summary line written by updateStaffCount.
     */
    private lateinit var healthWorkerCountView: TextView


    //Oral indicator UI Components
    private lateinit var oralNumeratorView: TextView
    /**
     * Oral screening views. Numerator and denominator show either the live count and monthly
     * target or the stored count and population, depending on the path refreshData takes.
     */
    private lateinit var oralDenominatorView: TextView
    private lateinit var oralYearlyTargetView: TextView
    private lateinit var oralAnmView: TextView
    private lateinit var oralAshaView: TextView
    private lateinit var oralMlhpView: TextView
    /**
     * Like the other four percentage buttons, it carries the percentage text and a background from
     * DateUtils.getIncentiveDrawable for its status code. It also has clickListener, which
     * onPercentageClick routes by view id.
     */
    private lateinit var oralPercentageButton: Button

    /**
     * Approved-count and approved-amount lines, filled only from stored data in bindApprovedText;
     * the live path does not touch them.
     */
    private lateinit var htnScreenedApprovedView: TextView
    private lateinit var diaScreenedApprovedView: TextView
    private lateinit var htnTreatmentApprovedView: TextView
    private lateinit var diaTreatmentApprovedView: TextView


    //Hypertension indicator UI Components
    private lateinit var htnScreenedCountView: TextView
    private lateinit var htnTotalPopulationView: TextView
    private lateinit var htnYearlyTargetView: TextView
    private lateinit var htnScreenedPercentageButton:Button
    private lateinit var htnScreenedMlhpView: TextView
    private lateinit var htnScreenedAnmView: TextView
    private lateinit var htnScreenedAshaView: TextView

    // Diabetes Indicator Components
    private lateinit var diaScreenedCountView: TextView
    private lateinit var diaTotalPopulationView: TextView
    private lateinit var diaYearlyTargetView: TextView
    private lateinit var diaScreenedPercentageButton:Button
    private lateinit var diaScreenedMlhpView: TextView
    private lateinit var diaScreenedAnmView: TextView
    private lateinit var diaScreenedAshaView: TextView

    //Hypertension treatment indicators
    private lateinit var htnTreatmentNumeratorView: TextView
    private lateinit var htnTreatmentDenominatorView: TextView
    private lateinit var htnTreatmentPercentageButton:Button
    private lateinit var htnTreatmentMlhpView: TextView
    private lateinit var htnTreatmentAnmView: TextView
    private lateinit var htnTreatmentAshaView: TextView

    //Diabetes treatment indicators
    private lateinit var diaTreatmentNumeratorView: TextView
    private lateinit var diaTreatmentDenominatorView: TextView
    private lateinit var diaTreatmentPercentageButton:Button
    private lateinit var dmTreatmentMlhpView: TextView
    private lateinit var dmTreatmentAnmView: TextView
    private lateinit var dmTreatmentAshaView: TextView

    //Search components
    private lateinit var searchButton: Button
    /**
     * The spinners only update selectedYear and selectedMonth; nothing reloads until searchButton
     * is pressed.
     */
    private lateinit var yearSpinner: Spinner
    private lateinit var monthSpinner: Spinner



    /**
     * Receives the previous-month explanation from showPreviousMonthInfo; nothing else in this
     * class writes it.
     */
    private lateinit var monthlyCycleView: TextView

    //Population  Error Indicator
    private lateinit var htnPopulationErrorView: TextView
    /**
     * updateIndicators makes these visible with the approved-population error text when it finds
     * no usable totalTargetPopulation.
     */
    private lateinit var diaPopulationErrorView: TextView
    private lateinit var oralPopulationErrorView: TextView
    /**
     * Results of the latest live computation for each screening indicator: population from
     * calculatePopulation and target from calculateTarget. They are nullable because they take
     * those results directly, and each target is also written to its indicator's denominator view.
     */
    private var htnPopulation:Int? =0
    private var htnTarget:Int?  =0
    private var diaPopulation:Int? =0
    private var diaTarget:Int? =0
    private var oralPopulationValue:Int? =0
    private var oralTargetValue:Int? =0


    /**
     * Recomputes oral screening for one month under program code 100. The screened count goes to
     * the numerator, the yearly target population is fetched, and population and target are
     * derived from the first argument and the record's percentage; updateIndicators passes
     * totalTargetPopulation as selectedYear. The status is G with payment status 100 when the
     * yearly target is at least the computed population, or when the month's count is at least the
     * monthly target. Otherwise it is A with 0.
     */
    @SuppressLint("SetTextI18n")
    private fun updateOralScreened(selectedYear: Int, populationPercentage: Int, requestYear: Int, requestMonth: Int) {
        // The numerator view doubles as storage: the branches below read the count back from its
        // text, so it must be set first.
        oralNumeratorView.text= IncentiveCalculator.screenedCount(AppHelper.getSubcenter().id, 100,requestYear, requestMonth)
        // Unlike screenedCount, this call takes no year or month; its value goes through toInt in
        // the first check.
        val oralYearlyTarget = IncentiveCalculator.targetPopulation(AppHelper.getSubcenter().id, 100)
        // Population and target are kept in fields as well as shown; the target is what the
        // monthly count is measured against.
        oralPopulationValue = IncentiveCalculator.calculatePopulation(selectedYear,populationPercentage)
        oralTargetValue  = IncentiveCalculator.calculateTarget(oralPopulationValue)
        oralDenominatorView.text = oralTargetValue .toString()
        // Null when program carries no NCD data; the ?. call then skips setStatus while the views
        // still update.
        val oralScreened = program.programIncentiveMatics?.ncdIncentiveData?.oralScreened();
        // Checked first, so a reached yearly target gives G whatever the monthly count. For
        // example, if isAtLeast accepts a yearly target of 1200 against a computed population of
        // 1000, the button turns G and the yearly-target message appears. The amounts then use 100
        // even if only 5 people were screened this month.
        if (ComparisonUtils.isAtLeast(oralYearlyTarget.toInt(), oralPopulationValue)) {
            oralPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("G"))
            oralScreened?.setStatus("G")
            // Only this branch changes the message's visibility; the other branches leave it as it
            // was.
            oralYearlyTargetView.visibility = View.VISIBLE
            updateOralAmounts(100)
        }
        else if (ComparisonUtils.isAtLeast((oralNumeratorView.text as String).toInt(), oralTargetValue)) {
            oralPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("G"))
            oralScreened?.setStatus("G")
            updateOralAmounts(100)
        } else {
            // Neither target was reached, so the status is A and payment status 0 goes to the
            // amount method.
            oralPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("A"))
            oralScreened?.setStatus("A")
            updateOralAmounts(0)
        }
        // The percentage is count over monthly target via MathUtils.calculatePercentage. let skips
        // that computation when the target is null, so boldWithPercent then receives null.
        oralPercentageButton.text = DateUtils.boldWithPercent(oralTargetValue?.let { MathUtils.calculatePercentage((oralNumeratorView.text as String).toInt(), it).toString() })
    }
    /**
     * Same flow as updateOralScreened under program code 600, writing the diabetes screening
     * views, diaPopulation, diaTarget and the diaScreened item.
     */
    @SuppressLint("SetTextI18n")
    private fun updateDiaScreened(selectedYear: Int, populationPercentage: Int, requestYear: Int, requestMonth: Int) {
        diaScreenedCountView.text= IncentiveCalculator.screenedCount(AppHelper.getSubcenter().id, 600,requestYear, requestMonth)
        val diaYearlyTarget = IncentiveCalculator.targetPopulation(AppHelper.getSubcenter().id, 600)
        diaPopulation = IncentiveCalculator.calculatePopulation(selectedYear,populationPercentage)
        diaTarget  = IncentiveCalculator.calculateTarget(diaPopulation)
        diaTotalPopulationView.text = diaTarget .toString()
        val diaScreened = program.programIncentiveMatics?.ncdIncentiveData?.diaScreened();
        if (ComparisonUtils.isAtLeast(diaYearlyTarget.toInt(), diaPopulation)) {
            diaScreenedPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("G"))
            diaScreened?.setStatus("G")
            diaYearlyTargetView.visibility = View.VISIBLE
            updateDiaAmounts(100)
        }
        else if (ComparisonUtils.isAtLeast((diaScreenedCountView.text as String).toInt(), diaTarget)) {
            diaScreenedPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("G"))
            diaScreened?.setStatus("G")
            updateDiaAmounts(100)
        } else {
            diaScreenedPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("A"))
            diaScreened?.setStatus("A")
            updateDiaAmounts(0)
        }
        diaScreenedPercentageButton.text = DateUtils.boldWithPercent(diaTarget?.let { MathUtils.calculatePercentage((diaScreenedCountView.text as String).toInt(), it).toString() })
    }

    /**
     * Same flow as updateOralScreened under program code 500, writing the hypertension screening
     * views, htnPopulation, htnTarget and the htnScreened item.
     */
    @SuppressLint("SetTextI18n")
    private fun updateHtnScreened(selectedYear: Int, populationPercentage: Int, requestYear: Int, requestMonth: Int) {
        htnScreenedCountView.text= IncentiveCalculator.screenedCount(AppHelper.getSubcenter().id, 500,requestYear, requestMonth)
        val htnYearlyTarget = IncentiveCalculator.targetPopulation(AppHelper.getSubcenter().id, 500)
        htnPopulation = IncentiveCalculator.calculatePopulation(selectedYear,populationPercentage)
        htnTarget  = IncentiveCalculator.calculateTarget(htnPopulation)
        htnTotalPopulationView.text = htnTarget .toString()
        val htnScreen = program.programIncentiveMatics?.ncdIncentiveData?.htnScreened();
        if (ComparisonUtils.isAtLeast(htnYearlyTarget.toInt(), htnPopulation)) {
            htnScreenedPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("G"))
            htnScreen?.setStatus("G")
            htnYearlyTargetView.visibility = View.VISIBLE
            updateHtnScreenedAmounts(100)
        }
        else if (ComparisonUtils.isAtLeast((htnScreenedCountView.text as String).toInt(), htnTarget)) {
            htnScreenedPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("G"))
            htnScreen?.setStatus("G")
            updateHtnScreenedAmounts(100)
        } else {
            htnScreenedPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("A"))
            htnScreen?.setStatus("A")
            updateHtnScreenedAmounts(0)
        }
        htnScreenedPercentageButton.text = DateUtils.boldWithPercent(htnTarget?.let { MathUtils.calculatePercentage((htnScreenedCountView.text as String).toInt(), it).toString() })
    }



    /**
     * Recomputes hypertension treatment under program code 500 as numerator over denominator, then
     * grades the percentage against two thresholds from the program record. O pays 75, G pays 100
     * and A pays 0. The thresholds arrive as strings and are converted with toInt at each
     * comparison, so a null threshold passes null to ComparisonUtils.
     */
    @SuppressLint("SetTextI18n")
    private fun updateHtnTreatment(firstThreshold: String?,secondThreshold: String?,  requestYear: Int, requestMonth: Int) {
        // Unlike the denominator call, the numerator call takes no year or month.
        htnTreatmentNumeratorView.text= IncentiveCalculator.treatmentNumerator(AppHelper.getSubcenter().id, 500)
        htnTreatmentDenominatorView.text = IncentiveCalculator.htnTreatmentDenominator(AppHelper.getSubcenter().id, 500,requestYear, requestMonth)
        // Both parts are read back from the views' text. The percentage is kept as a string for
        // display and converted back with toInt for every threshold check.
        val percentage =MathUtils.calculatePercentage(htnTreatmentNumeratorView.text.toString().toInt(), htnTreatmentDenominatorView.text.toString().toInt()).toString()

        // The text is set before grading, so it shows whichever status follows.
        htnTreatmentPercentageButton.text = DateUtils.boldWithPercent(percentage).toString()
        val htnTreat = program.programIncentiveMatics?.ncdIncentiveData?.htnTreatment();
        // The band between the thresholds is tested before the first threshold alone, so a value
        // that satisfies both isAtMost(p, first) and isAtLeast(p, first) lands in O. With first
        // "80" and second "60": 70 passes isAtLeast(70, 60) and isAtMost(70, 80) and gets O at 75.
        // A value of 90 fails isAtMost and reaches the G test, and 50 fails both and gets A.
        if (ComparisonUtils.isAtLeast(percentage.toInt(), secondThreshold?.toInt()) &&
            ComparisonUtils.isAtMost(percentage.toInt(), firstThreshold?.toInt())){

            htnTreatmentPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("O"))
            htnTreat?.setStatus("O")
            updateHtnTreatmentAmounts(75)
        }
        else if (ComparisonUtils.isAtLeast(percentage.toInt(), firstThreshold?.toInt())) {
            htnTreatmentPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("G"))
            htnTreat?.setStatus("G")
            updateHtnTreatmentAmounts(100)
        } else {
            htnTreatmentPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("A"))
            htnTreat?.setStatus("A")
            updateHtnTreatmentAmounts(0)
        }


    }

    /**
     * Same grading as updateHtnTreatment under program code 600, using diaTreatmentDenominator,
     * the diabetes treatment views and the dmTreatment item, priced through updateDmAmounts.
     */
    @SuppressLint("SetTextI18n")
    private fun updateDiaTreatment(firstThreshold: String?,secondThreshold: String?, requestYear: Int, requestMonth: Int) {

        diaTreatmentNumeratorView.text= IncentiveCalculator.treatmentNumerator(AppHelper.getSubcenter().id, 600)
        diaTreatmentDenominatorView.text = IncentiveCalculator.diaTreatmentDenominator(AppHelper.getSubcenter().id, 600,requestYear, requestMonth)
        val percentage =MathUtils.calculatePercentage(diaTreatmentNumeratorView.text.toString().toInt(), diaTreatmentDenominatorView.text.toString().toInt()).toString()

        diaTreatmentPercentageButton.text = DateUtils.boldWithPercent(percentage).toString()
        val diaTreat = program.programIncentiveMatics?.ncdIncentiveData?.dmTreatment();
        if (ComparisonUtils.isAtLeast(percentage.toInt(), secondThreshold?.toInt()) &&
            ComparisonUtils.isAtMost(percentage.toInt(), firstThreshold?.toInt())){
            diaTreatmentPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("O"))
            diaTreat?.setStatus("O")
            updateDmAmounts(75)
        }
        else if (ComparisonUtils.isAtLeast(percentage.toInt(), firstThreshold?.toInt())) {
            diaTreatmentPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("G"))
            diaTreat?.setStatus("G")
            updateDmAmounts(100)
        } else {
            diaTreatmentPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable("A"))
            diaTreat?.setStatus("A")
            updateDmAmounts(0)
        }
    }
    /**
     * Live path for one month. It walks every record from IncentiveCalculator.programRecords,
     * keeps those whose category is "NCD", and sends each recognised code to its update method
     * with the record's percentage or thresholds; requestMonth is one-based. Unlisted codes are
     * ignored. A code that appears twice is processed twice, and the later record's values remain
     * on screen.
     */
    private fun updateIndicators(requestYear: Int, requestMonth: Int) {
        // totalTargetPopulation drives every screening population, so without it nothing is
        // computed and the else branch blanks the buttons instead.
        if (ComparisonUtils.isSet(totalTargetPopulation, 0)) {
            val population = IncentiveCalculator.programRecords()
           for(index in population.indices){
               // contentEquals compares the category by content; the !! makes a record with a null
               // category throw here.
               if(population[index].category()!!.contentEquals("NCD")){
                   when (population[index].code()) {
                       "NCD_HTN_SCREEN" -> {
                           updateHtnScreened(totalTargetPopulation, population[index].value(), requestYear, requestMonth)

                       }
                       "NCD_DIA_SCREEN" -> {
                           updateDiaScreened(totalTargetPopulation, population[index].value(), requestYear, requestMonth)

                       }
                       "NCD_HTN_TREAT" -> {
                           updateHtnTreatment(population[index].firstThreshold(), population[index].secondThreshold(), requestYear, requestMonth)

                       }
                       "NCD_DIA_TREAT" -> {
                           updateDiaTreatment(population[index].firstThreshold(), population[index].secondThreshold(), requestYear, requestMonth)
                       }
                       "NCD_ORAL_SCREEN" -> {
                           updateOralScreened(totalTargetPopulation, population[index].value(), requestYear, requestMonth)

                       }
                   }
               }

           }

        } else {
            // All five buttons get the drawable and text for an empty code; the count and amount
            // views keep whatever they showed before.
            htnScreenedPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable(""))
            diaScreenedPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable(""))
            htnTreatmentPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable(""))
            diaTreatmentPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable(""))
            oralPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable(""))
            htnScreenedPercentageButton.text = DateUtils.boldWithPercent("")
            diaScreenedPercentageButton.text = DateUtils.boldWithPercent("")
            htnTreatmentPercentageButton.text = DateUtils.boldWithPercent("")
            diaTreatmentPercentageButton.text = DateUtils.boldWithPercent("")
            oralPercentageButton.text = DateUtils.boldWithPercent("")
            // Only the three screening indicators get error messages; the treatment update methods
            // do not take totalTargetPopulation.
            htnPopulationErrorView.visibility=  View.VISIBLE
            diaPopulationErrorView.visibility=  View.VISIBLE
            oralPopulationErrorView.visibility=  View.VISIBLE
            htnPopulationErrorView.text=  resources!!.getString(R.string.approved_population_error_message)
            diaPopulationErrorView.text=  resources!!.getString(R.string.approved_population_error_message)
            oralPopulationErrorView.text=  resources!!.getString(R.string.approved_population_error_message)
        }
    }

    /**
     * Looks up the views once per onCreateView and attaches the shared click listener to the five
     * percentage buttons. Every lateinit view field except searchButton is assigned here, so this
     * must run before setupSpinners, refreshData or any update method. The last-sync line is
     * filled only here, not on later searches.
     */
    @SuppressLint("SetTextI18n")
    private fun bindViews(view: View) {
        (view.findViewById<TextView>(ResourceIds.lastSyncedValue)).text = resources!!.getString(R.string.last_sync_status)+" "+DateUtils.getLastSyncTime();
        healthWorkerCountView = view.findViewById(ResourceIds.healthWorkerNumberTv)
        monthlyCycleView = view.findViewById(ResourceIds.monthlyIncentiveCycleTv)
        /*
            Views for HYPERTENSION Screening Indicator
         */
        htnScreenedCountView = view.findViewById(ResourceIds.txtScreenedHypertensionCount)
        htnYearlyTargetView = view.findViewById(ResourceIds.htnYearlyTargetAchievedMessage)
        htnTotalPopulationView  = view.findViewById(ResourceIds.txtScreenedHtnTotalPopulationCount)
        htnScreenedPercentageButton = view.findViewById(ResourceIds.ncdScreenedHtnPercentage)
        htnScreenedMlhpView = view.findViewById(ResourceIds.ncdScreenedHtnMlhpValue)
        htnScreenedAnmView = view.findViewById(ResourceIds.ncdScreenedHtnAnmValue)
        htnScreenedAshaView = view.findViewById(ResourceIds.ncdScreenedHtnAshaValue)

        /*
            Views for DIABETES Screening Indicator
         */
        diaScreenedCountView = view.findViewById(ResourceIds.txtScreenedDiabetesCount)
        diaYearlyTargetView = view.findViewById(ResourceIds.diaScreenedYearlyTargetAchievedMessage)
        diaTotalPopulationView = view.findViewById(ResourceIds.txtDiaTotalPopulationCount)
        diaScreenedPercentageButton = view.findViewById(ResourceIds.ncdScreenedDiaPercentage)
        diaScreenedMlhpView = view.findViewById(ResourceIds.ncdScreenedDiaMlhpValue)
        diaScreenedAnmView = view.findViewById(ResourceIds.ncdScreenedDiaAnmValue)
        diaScreenedAshaView = view.findViewById(ResourceIds.ncdScreenedDiaAshaValue)

        /*
           Views for HYPERTENSION Treatment Indicator
         */
        htnTreatmentNumeratorView = view.findViewById(ResourceIds.txtTreatmentHtnNumerator)
        htnTreatmentDenominatorView = view.findViewById(ResourceIds.txtTreatmentHtnDenominator)
        htnTreatmentPercentageButton = view.findViewById(ResourceIds.ncdTreatmentProportionHtmPercentage)
        htnTreatmentMlhpView = view.findViewById(ResourceIds.proportionHtnMlhpValue)
        htnTreatmentAnmView = view.findViewById(ResourceIds.proportionHtnAnmValue)
        htnTreatmentAshaView = view.findViewById(ResourceIds.proportionHtnAshaValue)


        /*
            Views for DIABETES Treatment Indicator
         */
        diaTreatmentNumeratorView = view.findViewById(ResourceIds.txtTreatmentDiaNumerator)
        diaTreatmentDenominatorView = view.findViewById(ResourceIds.txtTreatmentDiaDenominator)
        diaTreatmentPercentageButton = view.findViewById(ResourceIds.ncdDiaTreatmentPercentage)
        dmTreatmentMlhpView = view.findViewById(ResourceIds.dmProportionMlhpValue)
        dmTreatmentAnmView = view.findViewById(ResourceIds.dmProportionAnmValue)
        dmTreatmentAshaView = view.findViewById(ResourceIds.dmProportionAshaValue)


        /*
            Views for Orals
         */
        oralNumeratorView = view.findViewById(ResourceIds.txtOralNumerator)
        oralDenominatorView = view.findViewById(ResourceIds.txtOralDenominator)
        oralYearlyTargetView = view.findViewById(ResourceIds.oralYearlyTargetAchievedMessage)
        oralAnmView = view.findViewById(ResourceIds.oralAnmValue)
        oralAshaView = view.findViewById(ResourceIds.oralAshaValue)
        oralMlhpView = view.findViewById(ResourceIds.oralMlhpValue)
        oralPercentageButton = view.findViewById(ResourceIds.ncdOralPercentage)

        yearSpinner = view.findViewById(ResourceIds.yearSpinner)
        monthSpinner = view.findViewById(ResourceIds.monthSpinner)


        htnPopulationErrorView = view.findViewById(ResourceIds.htnPopulationErrorMessage)
        diaPopulationErrorView = view.findViewById(ResourceIds.diaPopulationErrorMessage)
        oralPopulationErrorView = view.findViewById(ResourceIds.oralPopulationErrorMessage)

        // All five buttons share clickListener; onPercentageClick tells them apart by view id.
        htnScreenedPercentageButton.setOnClickListener(clickListener)
        diaScreenedPercentageButton.setOnClickListener(clickListener)
        htnTreatmentPercentageButton.setOnClickListener(clickListener)
        diaTreatmentPercentageButton.setOnClickListener(clickListener)
        oralPercentageButton.setOnClickListener(clickListener)
        htnScreenedApprovedView = view.findViewById(ResourceIds.txtHtnScreenedApproved)
        diaScreenedApprovedView = view.findViewById(ResourceIds.txtDiaScreenedApproved)
        htnTreatmentApprovedView = view.findViewById(ResourceIds.txtHtnTreatmentApproved)
        diaTreatmentApprovedView = view.findViewById(ResourceIds.txtDiaTreatmentApproved)
        oralScreenedApprovedView = view.findViewById(ResourceIds.txtOralScreenedApproved)

    }

    /**
     * Loads the staff counts first, because refreshData runs right after this in onCreateView and
     * the amount methods read those counts. It then fills both spinners, preselects the current
     * choice, installs listeners that only store the selection, and wires the search button.
     */
    @SuppressLint("SetTextI18n")
    private fun setupSpinners(view: View) {
        updateStaffCount()
        // With no attached activity, let yields null and the spinner gets no adapter.
        yearSpinner.adapter = activity?.let { DropDownAdapter(it, DateUtils.yearRange) }
        if (selectedYear.isNotEmpty()) {
            // The year must appear in DateUtils.yearRange as exactly the same string; indexOf
            // gives -1 when it does not.
            yearSpinner.setSelection(DateUtils.yearRange.indexOf(selectedYear))
        } else {
            yearSpinner.setSelection(DateUtils.yearRange.indexOf(DateUtils.getCurrentYear()))
        }

        monthSpinner.adapter = activity?.let { DropDownAdapter(it, DateUtils.monthNames) }
        // selectedMonth is already a zero-based position, so it selects directly.
        monthSpinner.setSelection(selectedMonth)
        yearSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, id: Long) {
                // Only stores the choice; a new year takes effect on the next search.
                selectedYear = DateUtils.yearRange[position]
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        monthSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, id: Long) {
                selectedMonth = position
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        searchButton = view.findViewById(ResourceIds.searchIncentive)
        // Assigned here rather than in bindViews; this button is the only trigger for loading
        // another month.
        searchButton.setOnClickListener { onSearchClick(it) }
    }
    /**
     * Works from the stored selectedYear and the zero-based selectedMonth. The listener is told
     * before any check, so it also hears about selections that end in an error toast.
     */
    private fun onSearchClick(view: View) {
        // First, the current month, or one month back before the cut-off, is recomputed live.
        // Second, an earlier month of the current year, from the start month onward in the start
        // year, shows stored data and the previous-month text. Third, a month before the start
        // month in the start year shows a toast and stored data. Fourth, a future month in the
        // current year shows a toast. Anything else is a past year.
        listener?.applyValue(selectedYear,selectedMonth)
        // startYearMonth is split on "-". Index 0 stays a string for comparison with selectedYear,
        // and index 1 is parsed with toInt where needed.
        val result = MathUtils.startYearMonth().split("-")
        val startYear = result[0]
        val startSelectedMonth = result[1]
        // A value of 1, combined with the cut-off check, sends the previous month to the live
        // path.
        val differenceInMonth = DateUtils.monthsBetween(selectedYear.toInt(),selectedMonth+1)
        val currentDate = DateUtils.getTodayDate()
        // For example, cutOffDate 5 builds "<current year-month>-5", and DateUtils.isBeforeLatest
        // then compares today's date with it.
        val cutOffDateString = "${DateUtils.getCurrentYearMonth()}-$cutOffDate"
        // && binds tighter than ||, so this reads (current year and current month) or (one month
        // back and isBeforeLatest false). refreshData repeats the same test and so takes its live
        // branch.
        if(selectedYear == DateUtils.getCurrentYear() && (selectedMonth+1) == DateUtils.getCurrentMonth() || ((differenceInMonth==1) && !DateUtils.isBeforeLatest(currentDate,cutOffDateString))){
            refreshData()
        }
        else if(selectedYear == DateUtils.getCurrentYear() && (selectedMonth+1)!= DateUtils.getCurrentMonth() && (selectedMonth+1) < DateUtils.getCurrentMonth() && (selectedYear != startYear || (selectedMonth+1)>= startSelectedMonth.toInt())){
            bindIncentive(program)
            showPreviousMonthInfo()
        }
        else if(selectedYear ==startYear && (selectedMonth+1)<startSelectedMonth.toInt() ){ // Selection before the incentive start month
            activity?.runOnUiThread { showNoIncentiveToast() }
        }
        else if(selectedYear == DateUtils.getCurrentYear() && (selectedMonth+1)>DateUtils.getCurrentMonth()){// For future date selection
            activity?.runOnUiThread { showMonthErrorToast() }
        }
        else {
            // compareTo here is String ordering, which matches numeric order for years written
            // with the same number of digits. Years from startYear up to, but not including, the
            // current year show stored data, except start-year months before the start month.
            // Anything else gets the year error toast.
            if (selectedYear.compareTo(startYear) >= 0 && selectedYear.compareTo(DateUtils.getCurrentYear())<0 && (selectedYear != startYear || (selectedMonth+1)>=startSelectedMonth.toInt()) ) {
                bindIncentive(program)
            } else {
                activity?.runOnUiThread { showYearErrorToast() }
            }
        }

    }
    /**
     * Repeats the live test from onSearchClick so that onCreateView can apply it to the year and
     * month given to create. The current month, or the previous month per the cut-off check, is
     * computed live; anything else shows stored values from program.
     */
    private fun refreshData() {
        val differenceInMonth = DateUtils.monthsBetween(selectedYear.toInt(),selectedMonth+1)
        val currentDate = DateUtils.getTodayDate()
        val cutOffDateString = "${DateUtils.getCurrentYearMonth()}-$cutOffDate"
        // selectedYear.toInt requires a numeric year string, and the month is passed on as a
        // one-based number.
        if ((selectedYear == DateUtils.getCurrentYear() && (selectedMonth+1) == DateUtils.getCurrentMonth()) || ((differenceInMonth==1) &&  !DateUtils.isBeforeLatest(currentDate,cutOffDateString))){
            updateIndicators(selectedYear.toInt(),selectedMonth+1)
        }
        else {
            bindIncentive(program)
        }
    }


    /**
     * Also binds stored data, so the screen shows program's values even for the month the toast
     * rejects.
     */
    private fun showNoIncentiveToast() {
        Toast.makeText(activity, resources!!.getString(R.string.message_no_incentive), Toast.LENGTH_SHORT).show()
        bindIncentive(program)
    }
    private fun showMonthErrorToast(){
        Toast.makeText(activity, resources!!.getString(R.string.incentive_month_selection_error_message ), Toast.LENGTH_SHORT).show()
    }
    private fun showYearErrorToast(){
        Toast.makeText(activity, resources!!.getString(R.string.incentive_year_selection_error_message ), Toast.LENGTH_SHORT).show()
    }

    /**
     * Writes "<approved count> <approved amount>" for all five indicators from the data passed in.
     * The guard checks program's data rather than the argument; the only caller passes that same
     * data, so the two agree.
     */
    @SuppressLint("SetTextI18n")
    private fun bindApprovedText(approvedIncentive: NcdIncentiveData?) {
        if (program.programIncentiveMatics?.ncdIncentiveData != null) {
            oralScreenedApprovedView.text = "${approvedIncentive?.oralScreened()?.approvedCount()} ${approvedIncentive?.oralScreened()?.approvedAmount()}"
            htnScreenedApprovedView.text = "${approvedIncentive?.htnScreened()?.approvedCount()} ${approvedIncentive?.htnScreened()?.approvedAmount()}"
            diaScreenedApprovedView.text = "${approvedIncentive?.diaScreened()?.approvedCount()} ${approvedIncentive?.diaScreened()?.approvedAmount()}"
            htnTreatmentApprovedView.text = "${approvedIncentive?.htnTreatment()?.approvedCount()} ${approvedIncentive?.htnTreatment()?.approvedAmount()}"
            diaTreatmentApprovedView.text = "${approvedIncentive?.dmTreatment()?.approvedCount()} ${approvedIncentive?.dmTreatment()?.approvedAmount()}"
        }

    }

    /**
     * Reads the subcenter's staff entries, keeps the staffId of the last entry for each known
     * staff code in the count fields, and then writes the summary line with ANM and MPW shown as
     * one combined number.
     */
    @SuppressLint("SetTextI18n")
    private fun updateStaffCount() {
        val staffRecords = IncentiveCalculator.staffEntries(AppHelper.getSubcenter().id)
        if (staffRecords != null) {
            for (index in staffRecords.indices) {
                // Code "4" fills anmCount, "28" mpwCount, "9" ashaCount and "25" mlhpCount; a
                // repeated code overwrites the earlier value.
                when (staffRecords[index].staffCode()) {
                    "4" -> {
                        anmCount = staffRecords[index].staffId()
                    }
                    "28" -> {
                        mpwCount =staffRecords[index].staffId()
                    }
                    "9" -> {
                        ashaCount = staffRecords[index].staffId()
                    }
                    "25" -> {
                        mlhpCount= staffRecords[index].staffId()
                    }
                    else -> {
                        // print writes only to standard output; nothing is shown to the user.
                        print("Sub-Center has neither ANM nor ASHA or MLHP")
                    }
                }
            }
        }
        // anmCount 2 and mpwCount 1 give 3. If anmCount is null the sum is null, and the string
        // below shows it as the text "null".
        val healthWorker = anmCount?.plus(mpwCount!!)

        healthWorkerCountView.text =resources!!.getString(R.string.staff_count)+ ":-  ANM/MPW = "+healthWorker+" | ASHA = "+ashaCount+" | MLHP = "+ mlhpCount
    }

    /**
     * Screening buttons call DateUtils.showScreeningIncentiveIndicator and treatment buttons call
     * DateUtils.showIncentiveIndicator; ids not listed do nothing.
     */
    private fun onPercentageClick(view: View) {
        when (view.id) {
            R.id.ncd_screened_htn_percentage -> {
                DateUtils.showScreeningIncentiveIndicator(activity)
            }
            R.id.ncd_screened_dia_percentage -> {
                DateUtils.showScreeningIncentiveIndicator(activity)
            }
            R.id.ncd_oral_percentage -> {
                DateUtils.showScreeningIncentiveIndicator(activity)
            }
            R.id.ncd_treatment_proportion_HTM_percentage -> {
                DateUtils.showIncentiveIndicator(activity)
            }
            R.id.ncd_dia_treatment_percentage -> {
                DateUtils.showIncentiveIndicator(activity)
            }

        }
    }

    /**
     * Prices diabetes screening. IncentiveAmountCalculator.calculate turns the payment status
     * (100, 75 or 0) and the four staff counts into a map keyed by worker label, and each value is
     * shown after the rs_sympbol string.
     */
    @SuppressLint("SetTextI18n")
    private  fun updateDiaAmounts(paymentStatus:Int) {
        val incentiveAmount = IncentiveAmountCalculator.calculate(paymentStatus,anmCount,ashaCount,mlhpCount,mpwCount)
        for ((key, value) in incentiveAmount) {
            // Keys are compared with the localized anm_tv, asha_tv and mlhp_tv strings, so the
            // calculator's keys must equal the current locale's text to be shown. Any other key is
            // skipped.
            if(key == resources!!.getString(R.string.anm_tv)){
                diaScreenedAnmView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
            else if(key == resources!!.getString(R.string.asha_tv)){
                diaScreenedAshaView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
            else if(key == resources!!.getString(R.string.mlhp_tv)){
                diaScreenedMlhpView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
        }
    }

    /**
     * Same as updateDiaAmounts, for the diabetes treatment amount views.
     */
    @SuppressLint("SetTextI18n")
    private  fun updateDmAmounts(paymentStatus:Int) {
        val incentiveAmount = IncentiveAmountCalculator.calculate(paymentStatus,anmCount,ashaCount,mlhpCount,mpwCount)
        for ((key, value) in incentiveAmount) {
            if(key == resources!!.getString(R.string.anm_tv)){
                dmTreatmentAnmView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
            else if(key == resources!!.getString(R.string.asha_tv)){
                dmTreatmentAshaView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
            else if(key == resources!!.getString(R.string.mlhp_tv)){
                dmTreatmentMlhpView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
        }
    }

    /**
     * Same as updateDiaAmounts, for the hypertension screening amount views.
     */
    @SuppressLint("SetTextI18n")
    private  fun updateHtnScreenedAmounts(paymentStatus:Int) {
        val incentiveAmount = IncentiveAmountCalculator.calculate(paymentStatus,anmCount,ashaCount,mlhpCount,mpwCount)
        for ((key, value) in incentiveAmount) {
            if(key == resources!!.getString(R.string.anm_tv)){
                htnScreenedAnmView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
            else if(key == resources!!.getString(R.string.asha_tv)){
                htnScreenedAshaView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
            else if(key == resources!!.getString(R.string.mlhp_tv)){
                htnScreenedMlhpView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
        }
    }

    /**
     * Same as updateDiaAmounts, for the hypertension treatment amount views.
     */
    @SuppressLint("SetTextI18n")
    private  fun updateHtnTreatmentAmounts(paymentStatus:Int) {
        val incentiveAmount = IncentiveAmountCalculator.calculate(paymentStatus,anmCount,ashaCount,mlhpCount,mpwCount)
        for ((key, value) in incentiveAmount) {
            if(key == resources!!.getString(R.string.anm_tv)){
                htnTreatmentAnmView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
            else if(key == resources!!.getString(R.string.asha_tv)){
                htnTreatmentAshaView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
            else if(key == resources!!.getString(R.string.mlhp_tv)){
                htnTreatmentMlhpView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
        }
    }

    /**
     * Stored path. For each of the five indicators it copies count, population, percentage, status
     * colour and the three worker amounts from the given ProgramMetrics, then fills the approved
     * lines. Nothing is recomputed and setStatus is not called, so statuses stay as stored. When
     * ncdIncentiveData is null, every ?. chain yields null and the DateUtils formatters receive
     * null.
     */
    @SuppressLint("SetTextI18n")
    private fun bindIncentive(tbIncentive: ProgramMetrics) {
        oralNumeratorView.text = DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.oralScreened()?.count()).toString()
        oralDenominatorView.text = DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.oralScreened()?.population()).toString()
        oralPercentageButton.text = DateUtils.boldWithPercent(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.oralScreened()?.percentage()).toString()
        // colorCode takes the place of the live G/O/A choice and is mapped to a drawable by the
        // same DateUtils call as the live path.
        oralPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.oralScreened()?.colorCode()))
        oralAnmView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.oralScreened()?.anmAmount())
        oralAshaView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.oralScreened()?.ashaAmount())
        oralMlhpView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.oralScreened()?.mlhpAmount())

        htnScreenedCountView.text = DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnScreened()?.count()).toString()
        htnTotalPopulationView.text = DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnScreened()?.population()).toString()
        htnScreenedPercentageButton.text = DateUtils.boldWithPercent(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnScreened()?.percentage()).toString()
        htnScreenedMlhpView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnScreened()?.mlhpAmount())
        htnScreenedAnmView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnScreened()?.anmAmount())
        htnScreenedAshaView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnScreened()?.ashaAmount())
        htnScreenedPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnScreened()?.colorCode()))

        diaScreenedCountView.text = DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.diaScreened()?.count()).toString()
        diaTotalPopulationView.text = DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.diaScreened()?.population()).toString()
        diaScreenedPercentageButton.text =DateUtils.boldWithPercent(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.diaScreened()?.percentage()).toString()
        diaScreenedMlhpView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.diaScreened()?.mlhpAmount())
        diaScreenedAnmView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.diaScreened()?.anmAmount())
        diaScreenedAshaView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.diaScreened()?.ashaAmount())
        diaScreenedPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.diaScreened()?.colorCode()))


        htnTreatmentNumeratorView.text = DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnTreatment()?.count()).toString()
        htnTreatmentDenominatorView.text = DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnTreatment()?.population()).toString()
        htnTreatmentPercentageButton.text = DateUtils.boldWithPercent(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnTreatment()?.percentage()).toString()
        htnTreatmentMlhpView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnTreatment()?.mlhpAmount())
        htnTreatmentAnmView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnTreatment()?.anmAmount())
        htnTreatmentAshaView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnTreatment()?.ashaAmount())
        htnTreatmentPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.htnTreatment()?.colorCode()))


        diaTreatmentNumeratorView.text =DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.dmTreatment()?.count()).toString()
        diaTreatmentDenominatorView.text =DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.dmTreatment()?.population()).toString()
        diaTreatmentPercentageButton.text = DateUtils.boldWithPercent(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.dmTreatment()?.percentage()).toString()
        dmTreatmentMlhpView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.dmTreatment()?.mlhpAmount())
        dmTreatmentAnmView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.dmTreatment()?.anmAmount())
        dmTreatmentAshaView.text = resources!!.getString(R.string.rs_sympbol)+DateUtils.boldText(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.dmTreatment()?.ashaAmount())
        diaTreatmentPercentageButton.setBackgroundResource(DateUtils.getIncentiveDrawable(tbIncentive.programIncentiveMatics?.ncdIncentiveData?.dmTreatment()?.colorCode()))


        // Passes tbIncentive's data, while bindApprovedText still guards on program's data.
        bindApprovedText(tbIncentive.programIncentiveMatics?.ncdIncentiveData)

    }
    /**
     * Same as updateDiaAmounts, for the oral screening amount views.
     */
    @SuppressLint("SetTextI18n")
    private fun updateOralAmounts(paymentStatus:Int) {
        val incentiveAmount = IncentiveAmountCalculator.calculate(paymentStatus,anmCount,ashaCount,mlhpCount,mpwCount)
        for ((key, value) in incentiveAmount) {
            if(key == resources!!.getString(R.string.anm_tv)){
                oralAnmView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
            else if(key == resources!!.getString(R.string.asha_tv)){
                oralAshaView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
            else if(key == resources!!.getString(R.string.mlhp_tv)){
                oralMlhpView.text = resources!!.getString(R.string.rs_sympbol)+value
            }
        }
    }
    /**
     * Property initializers run when the instance is built, so this listener exists before
     * onCreateView calls bindViews.
     */
    private val clickListener = View.OnClickListener { onPercentageClick(it) }

    /**
     * The order matters: bindViews assigns the lateinit views, setupSpinners loads staff counts
     * and spinners, and refreshData then fills the indicators for the year and month given to
     * create.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_ncd_incentive, container, false);
        bindViews(view)
        setupSpinners(view)
        refreshData()
        return view
    }
    /**
     * Builds the text from selectedMonth as stored and selectedYear; only onSearchClick calls it,
     * for earlier months of the current year.
     */
    @SuppressLint("SetTextI18n")
    private fun showPreviousMonthInfo() {
        monthlyCycleView.text = resources!!.getString(R.string.incentive_previous_month_info_title)+" 1st "+DateUtils.getMonthName(selectedMonth)+" to "+DateUtils.getDaysInMonth(selectedMonth)+" "+ DateUtils.getMonthName(selectedMonth)+" "+selectedYear+". "+resources!!.getString(R.string.incentive_previous_month_info_sub_title)
    }
    /**
     * Calls clearViews after the base class has torn down the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    /**
     * Overrides the base hook; here it only empties viewCache.
     */
    override fun clearViews() {
        viewCache.clear()
    }


}
