/*
 * Records a treatment visit for one individual by writing screening, screening history, follow-up,
 * health record and health record history rows through ORMLite DAOs. The singleton keeps the
 * individual, visit date, DAOs and transaction manager in private state that initializeAllObjects
 * sets. Every method except the two tele-consult file helpers reads that state, so initialization
 * must come first for each individual. Each save asks TxnManager for fresh transaction numbers for
 * its table and stamps the current user and subcenter from AppHelper. The health record saves also
 * delete older rows, and the close methods mark earlier follow-ups completed or inactive.
 */
package org.daldanex.ncd.choaddtreatment.model

import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.stmt.DeleteBuilder
import com.j256.ormlite.stmt.Where
import com.j256.ormlite.table.DatabaseTableConfig
import app.util.AppHelper
import app.util.FollowUpConstants
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.common.ormlite.FacilityType
import org.daldanex.ncd.common.ormlite.follow_up
import org.daldanex.ncd.common.ormlite.individual
import org.daldanex.ncd.common.ormlite.portal_health_record
import org.daldanex.ncd.common.ormlite.portal_health_record_history
import org.daldanex.ncd.common.ormlite.screening
import org.daldanex.ncd.common.ormlite.screening_history
import org.daldanex.ncd.common.ormlite.tele_consult_proofs
import txn.TxnManager
import txn.TxnNumbers
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.UUID

/**
 * Shared mutable state lives on the object itself, so two visits processed at once would overwrite
 * each other's individual, date and DAOs.
 */
object AddTreatmentOperation {
    /**
     * Used as the assessment date of health records, the form date of the screening, and the base
     * for the monthly follow-up due date; a null value makes createMonthlyFollowUp fail when it is
     * assigned to the Calendar.
     */
    private var visitDate: Date? = null
    /**
     * Read with !! before every transaction number request, so any save or close method throws a
     * NullPointerException if this was never set.
     */
    private var individualRegister: individual? = null
    private var screeningRegisterDao: RuntimeExceptionDao<screening, Int>? = null
    private var screeningHistoryRegisterDao: RuntimeExceptionDao<screening_history, Int>? = null
    private var portalHealthRecordDao: RuntimeExceptionDao<portal_health_record, Int>? = null
    private var portalHealthRecordHistoryDao: RuntimeExceptionDao<portal_health_record_history, Int>? = null
    private var followupDao: RuntimeExceptionDao<follow_up, Int>? = null
    /**
     * Source of global and per-individual transaction numbers. Every call site applies !! to the
     * result, so a null manager or a null TxnNumbers throws before anything is written.
     */
    private var txnMgmtConstructor: TxnManager? = null

    /**
     * Must run before the other methods for the individual being treated. The DAOs may be null,
     * and most methods then skip their database calls through ?. instead of failing.
     */
    fun initializeAllObjects(
        individualRegister: individual,
        screeningRegisterDao: RuntimeExceptionDao<screening, Int>?,
        screeningHistoryRegisterDao: RuntimeExceptionDao<screening_history, Int>?,
        portalHealthRecordDao: RuntimeExceptionDao<portal_health_record, Int>?,
        portalHealthRecordHistoryDao: RuntimeExceptionDao<portal_health_record_history, Int>?,
        followupDao: RuntimeExceptionDao<follow_up, Int>?,
        visitDate: Date,
        txnMgmtConstructor: TxnManager,
    ) {
        this.individualRegister = individualRegister
        this.screeningRegisterDao = screeningRegisterDao
        this.screeningHistoryRegisterDao = screeningHistoryRegisterDao
        this.portalHealthRecordDao = portalHealthRecordDao
        this.portalHealthRecordHistoryDao = portalHealthRecordHistoryDao
        this.followupDao = followupDao
        this.txnMgmtConstructor = txnMgmtConstructor
        this.visitDate = visitDate
    }

    /**
     * Stand-alone: uses only its parameters and AppHelper, not the state from
     * initializeAllObjects. The returned random UUID is the row id that
     * updateEncounterIdForTeleConsultFiles later looks up through each file's uploadId.
     */
    fun saveTeleConsultFiles(
        fileName: String?,
        fileContents: String,
        fileType: String,
        individualRegister: individual?,
        teleConsultationProofDao: RuntimeExceptionDao<tele_consult_proofs, Int>?,
    ): String {
        val proofsRegister = tele_consult_proofs()
        val proofsTxnId: String = UUID.randomUUID().toString()
        proofsRegister.id = proofsTxnId
        proofsRegister.individual_id = individualRegister
        proofsRegister.file_name = fileName
        proofsRegister.file_type = fileType
        proofsRegister.file_content = fileContents
        proofsRegister.setUploadTime(Date())
        proofsRegister.txn_user_id = AppHelper.getCurrentUser().id
        // The per-individual number comes from AppHelper rather than TxnManager and is keyed by
        // the table name ORMLite extracts from the entity class. A null individual passes a null
        // id here.
        var indvTxnNum =
            AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(tele_consult_proofs::class.java),
                individualRegister?.id,
                AppHelper.getCurrentUser().id,
                AppHelper.getSubcenter(),
                MainActivity.getInstance().databaseHelper.indTxnTableRuntimeExcetionDao,
                MainActivity.getInstance().databaseHelper.txnRuntimeExceptionDao)
        proofsRegister.indv_txn_num = indvTxnNum
        proofsRegister.subcenter_id = AppHelper.getSubcenter()
        proofsRegister.setCreated_time(Date())
        proofsRegister.created_user = AppHelper.getCurrentUser().id
        // With a null DAO nothing is stored, yet the generated id is still returned to the caller.
        teleConsultationProofDao?.createOrUpdate(proofsRegister)
        return proofsTxnId
    }

    fun updateEncounterIdForTeleConsultFiles(
        dao: RuntimeExceptionDao<tele_consult_proofs, Int>?,
        list: List<TreatmentFiles.TeleconFile>?,
        encounterID: String,
    ) {
        // A null list and an empty list both return here before any query runs.
        if ((list?.size?:0) <= 0) return
        val idList: MutableList<String> = ArrayList()
        list.orEmpty().forEach {
            // A file without an uploadId throws here, before any row is updated.
            val id: String = it.uploadId!!
            idList.add(id)
        }
        var teleconRegister: List<tele_consult_proofs>? = null
        // One IN query fetches every proof whose id was collected; ids that match no row are
        // simply not returned.
        if (dao != null) teleconRegister = dao.queryBuilder()?.where()?.`in`("id", idList)?.query()
        // Each matching proof is updated on its own with the same encounter id, replacing any
        // earlier value in encounter_ids.
        teleconRegister.orEmpty().forEach {
            it.encounter_ids = encounterID
                dao?.update(it)
        }
    }

    /**
     * Builds an unsaved follow-up that starts active and not completed, with an empty reason and
     * origin at subcenter level. saveFollowUp adds the id, transaction numbers, type, disease and
     * target level.
     */
    fun getCommonFollowUpRegister(screeningRegister: screening): follow_up {
        val followUpRegister = follow_up()
        followUpRegister.individual_id = individualRegister
        followUpRegister.screening_id = screeningRegister
        followUpRegister.created_user = AppHelper.getCurrentUser().id
        followUpRegister.setCreated_time(Date())
        followUpRegister.setTxn_time(Date())
        followUpRegister.subcenter_id = AppHelper.getSubcenter()
        followUpRegister.txn_sub_center = AppHelper.getSubcenter().id
        followUpRegister.txn_user_id = AppHelper.getCurrentUser().id
        followUpRegister.isCompleted = false
        followUpRegister.isActive = true
        followUpRegister.reason = ""
        followUpRegister.from_level = FacilityType.SUBCENTER.id
        followUpRegister.from_user = AppHelper.getCurrentUser().id
        return followUpRegister
    }

    /**
     * Mirrors getCommonPortalHealthRecord and adds the portal_health_record user fields. The
     * caller copies the linked record's id, times and numbers in after that record has been saved.
     */
    private fun getCommonPortalHealthRecordHistory(
        screeningRegister: screening?, diseaseCode: Int?,
    ): portal_health_record_history {
        val phrhRegister = portal_health_record_history()
        // With a null disease code the screening type is left at the entity's default, as it is
        // for the vitals saves.
        if (diseaseCode != null)  phrhRegister.screening_type_id = diseaseCode
        phrhRegister.screening_id = screeningRegister
        phrhRegister.individual_id = individualRegister
        phrhRegister.subcenter_id = AppHelper.getSubcenter()
        phrhRegister.assessment_date = visitDate
        phrhRegister.created_user = AppHelper.getCurrentUser().id
        phrhRegister.setCreated_time(Date())
        phrhRegister.lat_long = MainActivity.getInstance().locationString
        phrhRegister.subcenter_id = AppHelper.getSubcenter()
        phrhRegister.txn_sub_center = AppHelper.getSubcenter().id
        phrhRegister.txn_user_id = AppHelper.getCurrentUser().id
        phrhRegister.portal_health_record_txn_user_id = AppHelper.getCurrentUser().id
        phrhRegister.portal_health_record_created_user = AppHelper.getCurrentUser().id
        return phrhRegister
    }

    /**
     * Returns an unsaved health record with no id, data, record type or transaction number; the
     * save methods fill those in just before writing.
     */
    private fun getCommonPortalHealthRecord(
        screeningRegister: screening?, diseaseCode: Int?,
    ): portal_health_record {
        val phrRegister = portal_health_record()
        if (diseaseCode != null) phrRegister.screening_type_id = diseaseCode
        phrRegister.screening_id = screeningRegister
        phrRegister.individual_id = individualRegister
        phrRegister.subcenter_id = AppHelper.getSubcenter()
        phrRegister.assessment_date = visitDate
        phrRegister.created_user = AppHelper.getCurrentUser().id
        phrRegister.setCreated_time(Date())
        phrRegister.lat_long = MainActivity.getInstance().locationString
        phrRegister.subcenter_id = AppHelper.getSubcenter()
        phrRegister.txn_sub_center = AppHelper.getSubcenter().id
        phrRegister.txn_user_id = AppHelper.getCurrentUser().id
        return phrRegister
    }

    /**
     * Builds an unsaved history entry that copies the screened and form dates from the given
     * screening; saveScreeningHistoryRegister adds the id, numbers and workflow action.
     */
    fun getCommonScreeningHistoryRegister(
        diseaseType: String,
        screeningRegister: screening,
    ): screening_history {
        val shRegister = screening_history()
        // Throws if diseaseType has no entry in AppHelper.diseaseCodes, or if the entry is not an
        // Int.
        shRegister.screening_type_id = AppHelper.diseaseCodes[diseaseType]!! as Int
        shRegister.individual_id = individualRegister
        shRegister.created_user = AppHelper.getCurrentUser().id
        shRegister.setCreated_time(Date())
        shRegister.screening_id = screeningRegister
        shRegister.screened_date = screeningRegister.screened_date
        shRegister.form_date = screeningRegister.form_date
        shRegister.lat_long = MainActivity.getInstance().locationString
        shRegister.subcenter_id = AppHelper.getSubcenter()
        shRegister.txn_sub_center = AppHelper.getSubcenter().id
        shRegister.txn_user_id = AppHelper.getCurrentUser().id
        return shRegister
    }

    /**
     * Every call assigns a new UUID to followRegister, so passing the same object twice inserts
     * two rows; the object keeps the values of the last call.
     */
    fun saveFollowUp(
        followUpType: String,
        diseaseType: String,
        i: Int,
        followRegister: follow_up,
        followUpTableName: String,
    ) {
        // The table name keys the transaction sequence, so the caller must pass the follow-up
        // table's name for numbering to match the rows written.
        val txnNum: TxnNumbers? =
            txnMgmtConstructor?.nextTxnNumbers(followUpTableName, 0,
                individualRegister!!.id)!!
        followRegister.setId(UUID.randomUUID().toString())
        followRegister.global_txn_num = txnNum?.globalTxnNum!!
        followRegister.indv_txn_num = txnNum?.indvTxnNum!!
        followRegister.disease_type = diseaseType
        followRegister.type = followUpType
        // The i argument only sets the target level; followUpType and diseaseType are stored as
        // the strings given.
        followRegister.to_level = i
        followupDao?.createOrUpdate(followRegister)
    }

    /**
     * Unlike the other saves this keeps the screening's existing id, so createOrUpdate updates the
     * row when that id is already stored.
     */
    fun saveScreeningRegister(
        screeningRegister: screening,
        screeningTableName: String,
    ) {
        val txnNum: TxnNumbers? =
            txnMgmtConstructor?.nextTxnNumbers(screeningTableName,
                0,
                individualRegister!!.id)!!
        screeningRegister.form_date = visitDate
        screeningRegister.lat_long = MainActivity.getInstance().locationString
        screeningRegister.subcenter_id = AppHelper.getSubcenter()
        screeningRegister.txn_sub_center = AppHelper.getSubcenter().id
        screeningRegister.txn_user_id = AppHelper.getCurrentUser().id
        screeningRegister.setTxn_time(Date())
        screeningRegister.global_txn_num = txnNum?.globalTxnNum!!
        screeningRegister.indv_txn_num = txnNum?.indvTxnNum!!
        // If AppHelper.workflowActions has no entry for this key, the map lookup yields null and
        // that null is stored.
        screeningRegister.workflow_action_id = AppHelper.workflowActions["SHC Under Treatment"]
        screeningRegisterDao?.createOrUpdate(screeningRegister)
    }

    /**
     * Handles every open follow-up of one type and disease for the current individual. If i is 1
     * each match is completed; any other i only deactivates it.
     */
    fun closeFollowUp(
        diseaseType: String,
        followUpType: String,
        i: Int,
        followUpTableName: String,
    ) {
        var listFollowUps: List<follow_up>? = null
        // All five conditions are joined by AND: same individual, same type, active, not
        // completed, and the disease code mapped from diseaseType. The !! throws for an unknown
        // disease name.
        listFollowUps = followupDao?.queryBuilder()?.where()
            ?.eq("individual_id", individualRegister?.id)?.and()
            ?.eq("type", followUpType)?.and()
            ?.eq("active", true)?.and()
            ?.eq("completed", false)?.and()
            ?.eq("disease_type_id", AppHelper.diseaseCodes[diseaseType]!!)
            ?.query()
        // A null result, from a null DAO, and an empty result both leave the table unchanged.
        if (listFollowUps != null && listFollowUps.size > 0) {
            val size: Int = listFollowUps.size
            for (j in 0 until size) {
                // Each closed row gets its own new transaction numbers, so closing three
                // follow-ups uses three numbers from the sequence.
                val txnNum: TxnNumbers? =
                    txnMgmtConstructor?.nextTxnNumbers(followUpTableName,
                        0,
                        individualRegister!!.id)!!
                val followRegister: follow_up = listFollowUps[j]
                followRegister.setTxn_time(Date())
                followRegister.txn_user_id = AppHelper.getCurrentUser().id
                // 1 completes the follow-up, anything else only deactivates it
                if (i == 1) {
                    followRegister.isCompleted = true
                    followRegister.setCompleted_date(Date())
                } else followRegister.isActive = false
                followRegister.global_txn_num = txnNum?.globalTxnNum!!
                followRegister.indv_txn_num = txnNum?.indvTxnNum!!
                followupDao?.createOrUpdate(followRegister)
            }
        }
    }

    /**
     * workFlowIDName is looked up in AppHelper.workflowActions; an unknown name stores null as the
     * workflow action.
     */
    fun saveScreeningHistoryRegister(
        screeningHistoryRegister: screening_history,
        workFlowIDName: String,
        screeningHistoryTableName: String,
    ) {
        val txnNum: TxnNumbers? =
            txnMgmtConstructor?.nextTxnNumbers(screeningHistoryTableName,
                0,
                individualRegister!!.id)!!
        screeningHistoryRegister.id = UUID.randomUUID().toString()
        screeningHistoryRegister.global_txn_num = txnNum?.globalTxnNum!!
        screeningHistoryRegister.indv_txn_num = txnNum?.indvTxnNum!!
        screeningHistoryRegister.workflow_action_id = AppHelper.workflowActions[workFlowIDName]
        screeningHistoryRegister.setTxn_time(Date())
        // Unlike the other saves this DAO is dereferenced with !!, so a missing history DAO throws
        // instead of skipping the write.
        screeningHistoryRegisterDao!!.createOrUpdate(screeningHistoryRegister)
    }

    /**
     * Completes every open monthly follow-up of the current individual and disease whose due date
     * falls inside a window around today, which is not the visit date.
     */
    fun closeMonthlyFollowUp(diseaseType: String, followUpTableName: String) {
        var listFollowUps: List<follow_up>? = null
        val currentDate: Date = Date()
        val cal: Calendar = GregorianCalendar()
        cal.time = currentDate
        // yyyy-MM-dd strings are zero-padded, so comparing them as text in the raw SQL gives the
        // same order as comparing the dates.
        val df: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // Monthly follow-ups due between 21 days ago and 7 days ahead
        cal.add(Calendar.DATE, 7)
        val fMax: String = df.format(cal.time)
        // The Calendar already stands at today plus 7, so subtracting 28 lands on today minus 21.
        // With today as day 0, fMin is day -21 and fMax is day +7, and both ends are included.
        cal.add(Calendar.DATE, -28)
        val fMin: String = df.format(cal.time)
        // The date bounds go in as raw SQL text against DATE(due_date), while the other conditions
        // are bound through eq. The disease lookup throws for an unknown disease name.
        listFollowUps = followupDao?.queryBuilder()?.where()
            ?.eq("individual_id", individualRegister?.id)?.and()
            ?.eq("type", FollowUpConstants.FollowUpType.M)?.and()
            ?.eq("active", true)?.and()
            ?.eq("completed", false)?.and()?.raw("DATE(due_date) >= '$fMin'")?.and()
            ?.raw("DATE(due_date) <= '$fMax'")?.and()
            ?.eq("disease_type_id", AppHelper.diseaseCodes[diseaseType]!!)?.query()
        if (listFollowUps != null && listFollowUps.size > 0) {
            val size: Int = listFollowUps.size
            for (j in 0 until size) {
                val txnNum: TxnNumbers? =
                    txnMgmtConstructor?.nextTxnNumbers(followUpTableName,
                        0,
                        individualRegister!!.id)!!
                val followRegister: follow_up = listFollowUps[j]
                followRegister.setTxn_time(Date())
                followRegister.txn_user_id = AppHelper.getCurrentUser().id
                // Unlike closeFollowUp, matches here are always completed, never just deactivated.
                followRegister.isCompleted = true
                followRegister.setCompleted_date(Date())
                followRegister.global_txn_num = txnNum?.globalTxnNum!!
                followRegister.indv_txn_num = txnNum?.indvTxnNum!!
                followupDao?.createOrUpdate(followRegister)
            }
        }
    }

    /**
     * i is stored as the follow-up's disease type in text form. The due date is the visit date
     * plus 30 days, so a visit on day 0 gives a due date of day 30.
     */
    fun createMonthlyFollowUp(
        i: Int,
        screeningRegister: screening,
        followUpTableName: String,
    ) {
        val followRegister: follow_up = getCommonFollowUpRegister(screeningRegister)
        val cal: Calendar = GregorianCalendar()
        cal.time = visitDate
        val df: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        cal.add(Calendar.DATE, 30)
        followRegister.due_date = df.format(cal.time)
        // Both saves reuse one follow-up object. Because saveFollowUp gives it a new UUID each
        // time, two rows are written with the same due date, one of monthly type and one with the
        // ASHA role's type name.
        saveFollowUp(FollowUpConstants.FollowUpType.M.toString(),
            i.toString(),
            FacilityType.SUBCENTER.id,
            followRegister,
            followUpTableName)
        saveFollowUp(FollowUpConstants.FollowUpRole.M_ASHA.getTypeName(),
            i.toString(),
            FacilityType.SUBCENTER.id,
            followRegister,
            followUpTableName)
    }

    /**
     * Writes three health records for one encounter, storing examination data under type 946,
     * diagnosis under 947 and treatment under 948. Each is paired with a history row, and then
     * older records of these types are removed.
     */
    fun saveEDTAndHistory(
        encounterID: String,
        screeningRegister: screening,
        i: Int,
        examinationObject: String,
        diagnosisObject: String,
        treatmentObject: String,
        phrTableName: String,
        phrhTableName: String,
    ) {
        // The three new record ids and their types are collected here so the final delete can
        // target those types while sparing these ids.
        val encRecordId: MutableList<String> = ArrayList<String>()
        val encRecordType: MutableList<Int> = ArrayList<Int>()
        var txnNum: TxnNumbers?
        val phrRegister: portal_health_record =
            getCommonPortalHealthRecord(screeningRegister, i)
        val phrhRegister: portal_health_record_history =
            getCommonPortalHealthRecordHistory(screeningRegister, i)

        // Health records and history rows draw numbers from their own table sequences in turn, so
        // this method consumes three numbers from each.
        txnNum =
            txnMgmtConstructor?.nextTxnNumbers(phrTableName, 0, individualRegister!!.id)!!
        // One phrRegister object is reused for all three records. Giving it a new UUID before each
        // createOrUpdate makes every save insert a separate row instead of updating the previous
        // one.
        phrRegister.id = UUID.randomUUID().toString()
        phrRegister.data = examinationObject
        phrRegister.encounter_id = encounterID
        phrRegister.health_record_type_id = 946
        phrRegister.indv_txn_num = txnNum?.indvTxnNum!!
        phrRegister.setTxn_time(Date())
        // The record has to be saved and its txn time set before the history copy below, since the
        // history row takes its id, time and numbers from this object.
        portalHealthRecordDao?.createOrUpdate(phrRegister)
        encRecordId.add(phrRegister.id)
        encRecordType.add(946)

        txnNum =
            txnMgmtConstructor?.nextTxnNumbers(phrhTableName, 0, individualRegister!!.id)!!
        // The history object is reused the same way: a new UUID each time yields a separate
        // history row per record type, each pointing at the record saved just before it.
        phrhRegister.id = UUID.randomUUID().toString()
        phrhRegister.health_record_type_id = 946
        phrhRegister.data = phrRegister.data
        phrhRegister.encounter_id = phrRegister.encounter_id
        phrhRegister.portal_health_record_id = phrRegister.id
        phrhRegister.portal_health_record_txn_time = phrRegister.txn_time
        phrhRegister.portal_health_record_indv_txn_num = phrRegister.indv_txn_num
        phrhRegister.portal_health_record_txn_sub_center = phrRegister.txn_sub_center
        phrhRegister.portal_health_record_created_time = phrRegister.created_time
        phrhRegister.indv_txn_num = txnNum?.indvTxnNum!!
        phrhRegister.setTxn_time(Date())
        portalHealthRecordHistoryDao?.createOrUpdate(phrhRegister)

        // Only the data, type and identifiers change between records; screening, individual,
        // assessment date and creation fields stay as the common builder set them.
        txnNum =
            txnMgmtConstructor?.nextTxnNumbers(phrTableName, 0, individualRegister!!.id)!!
        phrRegister.id = UUID.randomUUID().toString()
        phrRegister.data = diagnosisObject
        phrRegister.encounter_id = encounterID
        phrRegister.health_record_type_id = 947
        phrRegister.indv_txn_num = txnNum?.indvTxnNum!!
        phrRegister.setTxn_time(Date())
        portalHealthRecordDao?.createOrUpdate(phrRegister)
        encRecordId.add(phrRegister.id)
        encRecordType.add(947)

        txnNum =
            txnMgmtConstructor?.nextTxnNumbers(phrhTableName, 0, individualRegister!!.id)!!
        phrhRegister.id = UUID.randomUUID().toString()
        phrhRegister.health_record_type_id = 947
        phrhRegister.data = phrRegister.data
        phrhRegister.encounter_id = phrRegister.encounter_id
        phrhRegister.portal_health_record_id = phrRegister.id
        phrhRegister.portal_health_record_txn_time = phrRegister.txn_time
        phrhRegister.portal_health_record_indv_txn_num = phrRegister.indv_txn_num
        phrhRegister.portal_health_record_txn_sub_center = phrRegister.txn_sub_center
        phrhRegister.portal_health_record_created_time = phrRegister.created_time
        phrhRegister.indv_txn_num = txnNum?.indvTxnNum!!
        phrhRegister.setTxn_time(Date())
        portalHealthRecordHistoryDao?.createOrUpdate(phrhRegister)

        txnNum =
            txnMgmtConstructor?.nextTxnNumbers(phrTableName, 0, individualRegister!!.id)!!
        phrRegister.id = UUID.randomUUID().toString()
        phrRegister.data = treatmentObject
        phrRegister.encounter_id = encounterID
        phrRegister.health_record_type_id = 948
        phrRegister.indv_txn_num = txnNum?.indvTxnNum!!
        phrRegister.setTxn_time(Date())
        portalHealthRecordDao?.createOrUpdate(phrRegister)
        encRecordId.add(phrRegister.id)
        encRecordType.add(948)

        txnNum =
            txnMgmtConstructor?.nextTxnNumbers(phrhTableName, 0, individualRegister!!.id)!!
        phrhRegister.id = UUID.randomUUID().toString()
        phrhRegister.health_record_type_id = 948
        phrhRegister.data = phrRegister.data
        phrhRegister.encounter_id = phrRegister.encounter_id
        phrhRegister.portal_health_record_id = phrRegister.id
        phrhRegister.portal_health_record_txn_time = phrRegister.txn_time
        phrhRegister.portal_health_record_indv_txn_num = phrRegister.indv_txn_num
        phrhRegister.portal_health_record_txn_sub_center = phrRegister.txn_sub_center
        phrhRegister.portal_health_record_created_time = phrRegister.created_time
        phrhRegister.indv_txn_num = txnNum?.indvTxnNum!!
        phrhRegister.setTxn_time(Date())
        portalHealthRecordHistoryDao?.createOrUpdate(phrhRegister)
        // Remove older examination/diagnosis/treatment records of this individual and screening type
        val indId: String? = individualRegister?.id
        // Deletes this individual's rows of types 946, 947 and 948 for screening type i, except
        // the three just inserted. History rows are not touched, so earlier versions remain in the
        // history table.
        val builder: DeleteBuilder<portal_health_record, Int>? = portalHealthRecordDao?.deleteBuilder()
        // With the individual, screening type, the three type ids and the three new ids, a
        // previous visit's examination row for the same screening type is deleted, while the same
        // type under another screening type is kept.
        builder?.where()?.eq("individual_id", indId)?.
        and()?.eq("screening_type_id", i)?.and()?.
        `in`("health_record_type_id", encRecordType)?.and()?.
        notIn("id", encRecordId)
        builder?.delete()
    }

    /**
     * Saves one vitals record with a null screening and a random encounter id, so it is not tied
     * to any encounter passed in by a caller. The disease code is optional.
     */
    fun saveVitalsAndHistory(
        vitalsData: String,
        healthRecordType: Int,
        diseaseCode: Int?,
        phrTableName: String,
        phrhTableName: String,
    ) {
        // The record's number is taken before the record is built, and the history number is taken
        // separately below, so each table's sequence advances once.
        val txnNum: TxnNumbers? =
            txnMgmtConstructor?.nextTxnNumbers(phrTableName, 0,
                individualRegister!!.id)!!
        val phrRegister: portal_health_record =
            getCommonPortalHealthRecord(null, diseaseCode)
        phrRegister.id = UUID.randomUUID().toString()
        phrRegister.data = vitalsData
        phrRegister.encounter_id = UUID.randomUUID().toString()
        phrRegister.health_record_type_id = healthRecordType
        phrRegister.setTxn_time(Date())
        phrRegister.indv_txn_num = txnNum?.indvTxnNum!!
        portalHealthRecordDao?.createOrUpdate(phrRegister)

        val txnNumHistory: TxnNumbers? =
            txnMgmtConstructor?.nextTxnNumbers(phrhTableName, 0,
                individualRegister!!.id)!!
        // Built only after the record is saved, so the copied txn time and transaction number are
        // those actually stored.
        val phrhRegister: portal_health_record_history =
            getCommonPortalHealthRecordHistory(null, diseaseCode)
        phrhRegister.id = UUID.randomUUID().toString()
        phrhRegister.health_record_type_id = healthRecordType
        phrhRegister.data = phrRegister.data
        phrhRegister.encounter_id = phrRegister.encounter_id
        phrhRegister.portal_health_record_id = phrRegister.id
        phrhRegister.portal_health_record_txn_time = phrRegister.txn_time
        phrhRegister.portal_health_record_indv_txn_num = phrRegister.indv_txn_num
        phrhRegister.portal_health_record_txn_sub_center = phrRegister.txn_sub_center
        phrhRegister.portal_health_record_created_time = phrRegister.created_time
        phrhRegister.indv_txn_num = txnNumHistory?.indvTxnNum!!
        phrhRegister.setTxn_time(Date())
        portalHealthRecordHistoryDao?.createOrUpdate(phrhRegister)

        // Remove older records of the same health record type, keeping the one just saved
        val builder: DeleteBuilder<portal_health_record, Int>? = portalHealthRecordDao?.deleteBuilder()

        // The Where is kept in a variable because the disease condition is added only when a code
        // is given; each and() call adds to the same builder's clause.
        val where: Where<portal_health_record, Int>? = builder?.where()?.
                eq("individual_id", individualRegister?.id)
        where?.and()?.eq("health_record_type_id", healthRecordType)?.and()?.
            ne("id", phrRegister.id)
        // With a null disease code the delete is not limited by screening type, so older records
        // of this health record type across all screening types are removed, apart from the one
        // just saved.
        if (diseaseCode != null && where != null) where.and()?.eq("screening_type_id", diseaseCode)
        builder?.delete()
    }
}
