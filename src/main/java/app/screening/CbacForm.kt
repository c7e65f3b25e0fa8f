/*
 * Builds the CBAC form in code inside the given view group, fills it from the individual's latest
 * saved records, and saves it back as two new records. agePoints and score turn plain values into
 * the risk score. loadRiskAssessment calls them through currentScore, so the score shown on screen
 * and the score saved come from the same calculation. Each answer is a radio group whose buttons
 * carry their index as a tag, so reading, prefilling and saving all go through these indexes.
 */
package app.screening

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import app.alvarex.NcdScreeningFragment
import app.util.AppHelper
import app.util.DateUtils2
import com.j256.ormlite.table.DatabaseTableConfig
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R
import org.daldanex.ncd.common.ormlite.health_record
import org.daldanex.ncd.common.ormlite.individual
import org.json.JSONObject
import txn.TxnManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The CBAC risk assessment (part A): age, tobacco, alcohol, waist, physical activity and family
 * history, each adding to the score shown as it changes. Saving writes a type 901 health record
 * with the answers and the score under "911" (the score the lists and workplans read; above 4 is
 * high risk). Part B, the symptom checklist (the breast and cervical questions for women only), is
 * saved with it as a type 902 record under "912", yes/no answers as booleans: the hub needs both
 * records to mark CBAC done, and the cancer screenings, lists and dashboard read the answers.
 * mode 0 is the screening hub's CBAC step, which then refreshes the hub; any other mode returns to
 * the previous screen.
 */
object CbacForm {

    /** Points for age in whole years: under 30, 30-39, 40-49, 50-59, 60 and over. */
    @JvmStatic
    fun agePoints(age: Int): Int = when {
        // Worked example: age 45 fails the first two tests and gives 2, and age 60 passes none of
        // them and gives 4.
        age < 30 -> 0
        age < 40 -> 1
        age < 50 -> 2
        age < 60 -> 3
        else -> 4
    }

    /**
     * The score of a set of answers: tobacco 0 never / 1 sometimes / 2 daily, alcohol 1, waist
     * band 0 / 1 / 2, under 150 minutes of activity 1, family history 2.
     */
    @JvmStatic
    fun score(age: Int, tobacco: Int, alcohol: Boolean, waistBand: Int, active: Boolean, familyHistory: Boolean): Int =
        agePoints(age) + tobacco + (if (alcohol) 1 else 0) + waistBand + (if (active) 0 else 1) + (if (familyHistory) 2 else 0)

    @JvmStatic
    fun loadRiskAssessment(view: View, individualData: individual?, context: Context, mode: Int) {
        val root = view as ViewGroup
        // Clears any earlier form first, so calling this again rebuilds the form rather than
        // appending to it; with no individual the view stays empty.
        root.removeAllViews()
        if (individualData == null) return
        // An unknown date of birth counts as age 0, which adds no age points.
        val age = DateUtils2.calculateAge(individualData.date_of_birth) ?: 0
        // Any gender other than M, null included, gets the female waist bands and the extra
        // women's symptom questions.
        val male = "M".equals(individualData.gender_id, ignoreCase = true)

        fun label(text: String) = TextView(context).also { it.text = text; root.addView(it) }
        fun choices(vararg labels: Int): RadioGroup {
            val group = RadioGroup(context)
            group.orientation = LinearLayout.VERTICAL
            labels.forEachIndexed { index, res ->
                val button = RadioButton(context)
                button.id = View.generateViewId()
                // The tag is the button's index in labels, with the first option at 0; selected
                // and select read and set answers by this index.
                button.tag = index
                button.setText(res)
                group.addView(button)
            }
            root.addView(group)
            return group
        }
        // Gives -1 when nothing is checked, because no button is then found for
        // checkedRadioButtonId.
        fun selected(group: RadioGroup): Int =
            group.findViewById<RadioButton>(group.checkedRadioButtonId)?.tag as? Int ?: -1
        fun select(group: RadioGroup, index: Int) {
            // Indexes out of range, such as the -1 used for a missing saved answer, leave the
            // group unchecked.
            if (index in 0 until group.childCount) (group.getChildAt(index) as RadioButton).isChecked = true
        }

        label(context.getString(R.string.cbac_age) + ": " + age)
        label(context.getString(R.string.cbac_tobacco))
        val tobacco = choices(R.string.cbac_tobacco_never, R.string.cbac_tobacco_sometimes, R.string.cbac_tobacco_daily)
        label(context.getString(R.string.cbac_alcohol))
        // No is index 0 and yes is index 1, which matches how the booleans are saved and read
        // back.
        val alcohol = choices(R.string.no, R.string.yes)
        label(context.getString(R.string.cbac_waist))
        val waist = if (male) choices(R.string.cbac_waist_male_low, R.string.cbac_waist_male_mid, R.string.cbac_waist_male_high)
        else choices(R.string.cbac_waist_female_low, R.string.cbac_waist_female_mid, R.string.cbac_waist_female_high)
        label(context.getString(R.string.cbac_activity))
        // Yes counts as active and adds no point; no adds 1 to the score.
        val activity = choices(R.string.no, R.string.yes)
        label(context.getString(R.string.cbac_family_history))
        val family = choices(R.string.no, R.string.yes)
        // Each pair links a saved key to its question, and its position ties it to symptomGroups
        // by index, both when prefilling and when saving.
        val symptoms = mutableListOf(CbacFieldKeys.coughingMore2Weeks to R.string.cbac_cough, CbacFieldKeys.bloodInSputum to R.string.cbac_blood_in_sputum,
            CbacFieldKeys.fever to R.string.cbac_fever, CbacFieldKeys.weightLoss to R.string.cbac_weight_loss,
            CbacFieldKeys.nightSweat to R.string.cbac_night_sweat, CbacFieldKeys.antiTb to R.string.cbac_anti_tb,
            CbacFieldKeys.familyTb to R.string.cbac_family_tb, CbacFieldKeys.historyTb to R.string.cbac_history_tb,
            CbacFieldKeys.shortnessOfBreath to R.string.cbac_shortness_of_breath, CbacFieldKeys.hstryfits to R.string.cbac_history_fits,
            CbacFieldKeys.skinPatch to R.string.cbac_skin_patch, CbacFieldKeys.diffHolding to R.string.cbac_diff_holding,
            CbacFieldKeys.lossSensation to R.string.cbac_loss_sensation, CbacFieldKeys.diffOpeningMouth to R.string.cbac_diff_opening_mouth,
            CbacFieldKeys.oralUlcer to R.string.cbac_oral_ulcer, CbacFieldKeys.oralPatch to R.string.cbac_oral_patch,
            CbacFieldKeys.toneOfVoice to R.string.cbac_tone_of_voice)
        // Added for women only, so a man's 902 record has no breast or cervical keys.
        if (!male) symptoms += listOf(CbacFieldKeys.lmpBreast to R.string.cbac_breast_lump,
            CbacFieldKeys.bloodStrainedNipple to R.string.cbac_nipple_discharge, CbacFieldKeys.sizeOfBreast to R.string.cbac_breast_size,
            CbacFieldKeys.bloodDuringPeriod to R.string.cbac_bleeding_between_periods, CbacFieldKeys.bloodAfterMenopause to R.string.cbac_bleeding_after_menopause,
            CbacFieldKeys.bloodAfterIntercourse to R.string.cbac_bleeding_after_intercourse, CbacFieldKeys.foulSmellVaginal to R.string.cbac_foul_discharge)
        // One yes/no group for each symptom, in the same order as symptoms.
        val symptomGroups = symptoms.map { (_, question) -> label(context.getString(question)); choices(R.string.no, R.string.yes) }
        val scoreText = label("")
        val save = Button(context)
        save.setText(R.string.save_button)
        root.addView(save)

        // The latest saved answers fill the form.
        val healthRecordDao = MainActivity.getInstance2().databaseHelper.getHEALTH_RECORD_REGISTER_RegisterRuntimeDao()
        // Returns the named section of the newest record of the given type for this individual,
        // skipping records with ind_state 2. It gives null when there is no such record, no data
        // or no such section.
        fun latest(type: Int, section: String) = healthRecordDao.queryBuilder().orderBy("created_time", false).where()
            .eq("individual_id", individualData.id).and().eq("health_record_type_id", type)
            .and().raw("( ind_state IS NULL OR ind_state != 2)").query().firstOrNull()?.data?.let { JSONObject(it).optJSONObject(section) }
        val saved = latest(901, "911")
        if (saved != null) {
            // Tobacco and waist are stored as indexes and the other answers as booleans mapped
            // back to 0 or 1; a missing key gives -1 and leaves that group empty.
            select(tobacco, saved.optInt(CbacFieldKeys.smoking, -1))
            select(alcohol, if (saved.has(CbacFieldKeys.drinking)) (if (saved.optBoolean(CbacFieldKeys.drinking)) 1 else 0) else -1)
            select(waist, saved.optInt(CbacFieldKeys.waistCircumference, -1))
            select(activity, if (saved.has(CbacFieldKeys.minPhysicalActivities)) (if (saved.optBoolean(CbacFieldKeys.minPhysicalActivities)) 1 else 0) else -1)
            select(family, if (saved.has(CbacFieldKeys.familyHistory)) (if (saved.optBoolean(CbacFieldKeys.familyHistory)) 1 else 0) else -1)
        }
        val savedSymptoms = latest(902, "912")
        // Symptoms that are missing from the saved record stay unanswered.
        symptoms.forEachIndexed { i, (key, _) -> if (savedSymptoms?.has(key) == true) select(symptomGroups[i], if (savedSymptoms.optBoolean(key)) 1 else 0) }

        // Unanswered tobacco and waist count as 0, and unanswered yes/no groups count as no, which
        // for activity adds a point. Example: age 52, daily tobacco, no alcohol, middle waist
        // band, active and a family history give 3+2+0+1+0+2 = 8.
        fun currentScore() = score(age, maxOf(selected(tobacco), 0), selected(alcohol) == 1,
            maxOf(selected(waist), 0), selected(activity) == 1, selected(family) == 1)
        fun showScore() { scoreText.text = context.getString(R.string.cbac_score_total, currentScore()) }
        // Only the part A groups have listeners, so answering a symptom does not refresh the
        // score.
        listOf(tobacco, alcohol, waist, activity, family).forEach { it.setOnCheckedChangeListener { _, _ -> showScore() } }
        showScore()

        save.setOnClickListener {
            // Every group, the symptoms included, must be answered before anything is saved.
            if ((listOf(tobacco, alcohol, waist, activity, family) + symptomGroups).any { selected(it) < 0 }) {
                Toast.makeText(context, context.getString(R.string.cbac_pending_message), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val answers = JSONObject()
            answers.put(CbacFieldKeys.smoking, selected(tobacco))
            answers.put(CbacFieldKeys.drinking, selected(alcohol) == 1)
            answers.put(CbacFieldKeys.waistCircumference, selected(waist))
            answers.put(CbacFieldKeys.minPhysicalActivities, selected(activity) == 1)
            answers.put(CbacFieldKeys.familyHistory, selected(family) == 1)
            // The score is stored as text, not as a number.
            answers.put(CbacFieldKeys.score, currentScore().toString())
            answers.put(CbacFieldKeys.cbacCurDate, SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(Date()))
            val symptomAnswers = JSONObject()
            symptoms.forEachIndexed { i, (key, _) -> symptomAnswers.put(key, selected(symptomGroups[i]) == 1) }
            // Both records get a fresh UUID, so each save adds new rows instead of overwriting old
            // ones, and latest then reads the newest.
            for ((type, data) in listOf(901 to JSONObject().put("911", answers), 902 to JSONObject().put("912", symptomAnswers))) {
                val record = health_record()
                record.setId(UUID.randomUUID().toString())
                record.setIndividual_id(individualData)
                record.setHealth_record_type_id(type)
                record.setData(data.toString())
                record.setCreated_user(AppHelper.getCurrentUser().id)
                record.setCreated_time(Date())
                // Transaction numbers are drawn from TxnManager for the health record table and
                // this individual, once for each of the two records in turn.
                val txns = TxnManager.getInstance().nextTxnNumbers(
                    DatabaseTableConfig.extractTableName(health_record::class.java), 0, individualData.id)
                record.setTxn_time(Date())
                record.setGlobal_txn_num(txns.globalTxnNum)
                record.setIndv_txn_num(txns.indvTxnNum)
                record.setLat_long(MainActivity.getInstance2().locationString)
                record.setSubcenter_id(AppHelper.getSubcenter())
                record.setTxn_sub_center(AppHelper.getSubcenter().id)
                record.setTxn_user_id(AppHelper.getCurrentUser().id)
                healthRecordDao.createOrUpdate(record)
            }
            Toast.makeText(context, context.getString(R.string.cbac_saved), Toast.LENGTH_SHORT).show()
            if (mode == 0) NcdScreeningFragment.getInstance().refreshLanding()
            else MainActivity.getInstance2().navigateBack()
        }
    }
}
