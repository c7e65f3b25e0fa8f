/*
 * Maps one row of the portal_health_record_history table with ORMLite. It carries the same columns
 * as portal_health_record plus eight portal_health_record_* columns that hold a second set of id,
 * creator, transaction and sync values as plain text. The shared columns behave the same way:
 * assessment_date, created_time and txn_time are set from Date objects through fixed text
 * patterns, getAssessment_date parses a day back with a fallback to created_time, and the
 * individual, screening and subcenter references are foreign rows loaded on read. Constants give
 * column names for queries.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.ErrorLogger;

  /*
Description - this class is used to store and retrieve patient record from the table portal_health_record_history.
It uses the Java ORM library which uses reflection to get the data dictionary from the variable names of the class.
 */
@DatabaseTable(tableName = "portal_health_record_history")
public class portal_health_record_history {
    /**
     * Column names for queries; FIELD_CPHM_ID and FIELD_SCREENING_ID are also passed to columnName
     * below, tying the stored column to the constant.
     */
    public static final String FIELD_RECORD_TYPE = "health_record_type_id";
    public static final String FIELD_SCREENING_TYPE = "screening_type_id";
    public static final String FIELD_CPHM_ID = "individual_id";
    public static final String FIELD_SCREENING_ID = "screening_id";
    /**
     * Day stored as text in the form yyyy-MM-dd, written only by setAssessment_date.
     */
    @DatabaseField
    private String assessment_date;
    @DatabaseField
    private String created_time;
    @DatabaseField
    private String created_user;
    @DatabaseField
    private String data;
    @DatabaseField
    private String encounter_id;
    @DatabaseField
    private int health_record_type_id;
    /**
     * Primary key of the history row itself, kept apart from portal_health_record_id; the caller
     * assigns it with setId.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField(defaultValue = "0")
    private int ind_state;
    /**
     * Column individual_id holds the referenced individual's id; on read the library loads it and
     * follows nested foreign fields up to four levels.
     */
    @DatabaseField(columnName = FIELD_CPHM_ID, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4)
    private individual individual_id;
    @DatabaseField(canBeNull = false)
    private int indv_txn_num;
    @DatabaseField
    private String lat_long;
    /**
     * Foreign screening reference with the library's default refresh depth.
     */
    @DatabaseField(columnName = FIELD_SCREENING_ID, foreign = true, foreignAutoRefresh = true)
    private screening screening_id;
    @DatabaseField
    private Integer screening_type_id;
    /**
     * NOT NULL foreign key, so a history row cannot be created without a subcenter.
     */
    @DatabaseField(columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private subcenter subcenter_id;
    @DatabaseField
    private String sync_time;
    @DatabaseField
    private String txn_sub_center;
    /**
     * NOT NULL text column filled only by setTxn_time, which must run before the row is created.
     */
    @DatabaseField(canBeNull = false)
    private String txn_time;
    @DatabaseField
    private String txn_user_id;
    /**
     * The portal_health_record_* fields below are plain text or int columns; the accessors store
     * and return them without any parsing or formatting.
     */
    @DatabaseField
    private String portal_health_record_created_time;
    @DatabaseField
    private String portal_health_record_created_user;
    /**
     * Plain string column, not a foreign field, so the library loads no row for it when this one
     * is read.
     */
    @DatabaseField
    private String portal_health_record_id;
    /**
     * NOT NULL int column; a value never set is written as 0.
     */
    @DatabaseField(canBeNull = false)
    private int portal_health_record_indv_txn_num;
    @DatabaseField
    private String portal_health_record_sync_time;
    @DatabaseField
    private String portal_health_record_txn_sub_center;
    /**
     * NOT NULL text column stored exactly as passed to its setter, so it must be set before the
     * row is created.
     */
    @DatabaseField(canBeNull = false)
    private String portal_health_record_txn_time;
    @DatabaseField
    private String portal_health_record_txn_user_id;


    /**
     * Parses assessment_date, or created_time when assessment_date is null, as yyyy-MM-dd; parsing
     * stops after the day, so a created_time in the form yyyy-MM-dd HH:mm:ss gives midnight of
     * that day in the default time zone. A ParseException leads to an error report and a null
     * result.
     */
    public Date getAssessment_date() {
        Date date = null;
        // A fresh formatter per call keeps SimpleDateFormat instances unshared; Locale.ENGLISH
        // keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            String dt = assessment_date == null ? created_time : assessment_date;
            date = sdf.parse(dt);
        } catch (ParseException e) {
            // Builds the error report from a new ParseException with the same message and offset,
            // then falls through to return null.
            new ErrorLogger.ErrorReport("Parse Exception", new ParseException(e.getMessage(), e.getErrorOffset()));
        }
        return date;
    }

    /**
     * Only the day is kept; the time of day in the Date is lost.
     */
    public void setAssessment_date(Date assessment_date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        this.assessment_date = sdf.format(assessment_date);
    }

    /**
     * Date and time to the second; getAssessment_date uses only the leading day of this text.
     */
    public void setCreated_time(Date create_time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        this.created_time = sdf.format(create_time);
    }

    /**
     * The only way to fill the NOT NULL txn_time column.
     */
    public void setTxn_time(Date txn_time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        this.txn_time = sdf.format(txn_time);
    }

    public String getCreated_time() {
        return created_time;
    }

    public String getCreated_user() {
        return created_user;
    }

    public String getData() {
        return data;
    }

    public String getEncounter_id() {
        return encounter_id;
    }

    public int getHealth_record_type_id() {
        return health_record_type_id;
    }

    public String getId() {
        return id;
    }

    public int getInd_state() {
        return ind_state;
    }

    public individual getIndividual_id() {
        return individual_id;
    }

    public int getIndv_txn_num() {
        return indv_txn_num;
    }

    public String getLat_long() {
        return lat_long;
    }

    public String getPortal_health_record_created_time() {
        return portal_health_record_created_time;
    }

    public String getPortal_health_record_created_user() {
        return portal_health_record_created_user;
    }

    public String getPortal_health_record_id() {
        return portal_health_record_id;
    }

    public int getPortal_health_record_indv_txn_num() {
        return portal_health_record_indv_txn_num;
    }

    public String getPortal_health_record_sync_time() {
        return portal_health_record_sync_time;
    }

    public String getPortal_health_record_txn_sub_center() {
        return portal_health_record_txn_sub_center;
    }

    /**
     * Returns the text exactly as it was given to setPortal_health_record_txn_time.
     */
    public String getPortal_health_record_txn_time() {
        return portal_health_record_txn_time;
    }

    public String getPortal_health_record_txn_user_id() {
        return portal_health_record_txn_user_id;
    }

    public screening getScreening_id() {
        return screening_id;
    }

    public Integer getScreening_type_id() {
        return screening_type_id;
    }

    public subcenter getSubcenter_id() {
        return subcenter_id;
    }

    public String getSync_time() {
        return sync_time;
    }

    public String getTxn_sub_center() {
        return txn_sub_center;
    }

    public String getTxn_time() {
        return txn_time;
    }

    public String getTxn_user_id() {
        return txn_user_id;
    }

    public void setCreated_user(String created_user) {
        this.created_user = created_user;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setEncounter_id(String encounter_id) {
        this.encounter_id = encounter_id;
    }

    public void setHealth_record_type_id(int health_record_type_id) {
        this.health_record_type_id = health_record_type_id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInd_state(int ind_state) {
        this.ind_state = ind_state;
    }

    public void setIndividual_id(individual individual_id) {
        this.individual_id = individual_id;
    }

    public void setIndv_txn_num(int indv_txn_num) {
        this.indv_txn_num = indv_txn_num;
    }

    public void setLat_long(String lat_long) {
        this.lat_long = lat_long;
    }

    public void setPortal_health_record_created_time(String portal_health_record_created_time) {
        this.portal_health_record_created_time = portal_health_record_created_time;
    }

    public void setPortal_health_record_created_user(String portal_health_record_created_user) {
        this.portal_health_record_created_user = portal_health_record_created_user;
    }

    public void setPortal_health_record_id(String portal_health_record_id) {
        this.portal_health_record_id = portal_health_record_id;
    }

    public void setPortal_health_record_indv_txn_num(int portal_health_record_indv_txn_num) {
        this.portal_health_record_indv_txn_num = portal_health_record_indv_txn_num;
    }

    public void setPortal_health_record_sync_time(String portal_health_record_sync_time) {
        this.portal_health_record_sync_time = portal_health_record_sync_time;
    }

    public void setPortal_health_record_txn_sub_center(String portal_health_record_txn_sub_center) {
        this.portal_health_record_txn_sub_center = portal_health_record_txn_sub_center;
    }

    /**
     * Takes text as given, unlike setTxn_time which formats a Date, so the caller decides the
     * pattern stored here.
     */
    public void setPortal_health_record_txn_time(String portal_health_record_txn_time) {
        this.portal_health_record_txn_time = portal_health_record_txn_time;
    }

    public void setPortal_health_record_txn_user_id(String portal_health_record_txn_user_id) {
        this.portal_health_record_txn_user_id = portal_health_record_txn_user_id;
    }

    public void setScreening_id(screening screening_id) {
        this.screening_id = screening_id;
    }

    public void setScreening_type_id(Integer screening_type_id) {
        this.screening_type_id = screening_type_id;
    }

    public void setSubcenter_id(subcenter subcenter_id) {
        this.subcenter_id = subcenter_id;
    }

    public void setSync_time(String sync_time) {
        this.sync_time = sync_time;
    }

    public void setTxn_sub_center(String txn_sub_center) {
        this.txn_sub_center = txn_sub_center;
    }

    public void setTxn_user_id(String txn_user_id) {
        this.txn_user_id = txn_user_id;
    }
}
