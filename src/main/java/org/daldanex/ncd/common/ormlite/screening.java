/*
 * Maps rows of the screening table to objects through ORMLite annotations, and loads the linked
 * individual, workflow_action, subcenter and hospital rows into the object when a row is read.
 * Every date-like column is held as a String in the pattern "yyyy-MM-dd HH:mm:ss". The Date
 * setters format into that pattern, and only getForm_date and getScreened_date parse it back, each
 * using created_time when its own column is null.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.ErrorLogger;

/**
 * The ORM class for the {@code screening} table.
 */
@DatabaseTable(tableName = "screening")
public class screening {

    /**
     * No-argument constructor used by ORMLite to construct the class.
     */
    public screening() {

    }

    /**
     * Each constant equals a column name declared below, so code can name a column without
     * repeating the literal; FIELD_SCREENING_ID is the primary-key column "id".
     */
    public static final String FIELD_SCREENING_ID = "id";
    public static final String FIELD_CPHM_ID = "individual_id";
    public static final String FIELD_CANCER_TYPE = "screening_type_id";
    public static final String FIELD_IND_STATUS = "ind_state";
    public static final String FIELD_ENTER_DATE = "created_time";
    public static final String FIELD_WORK_FLOW_ID = "workflow_action_id";
    public static final String FIELD_SCREENED_DATE = "screened_date";

    // Field name Id is the primary key for the screening table.
    @SuppressWarnings("unused")
    @DatabaseField(id = true)
    private String id;

    // Individual id is an foreign key
    @DatabaseField(columnName = "individual_id", foreign = true, foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 4)
    private individual individual_id;

    /**
     * Stays null until setForm_date runs, and while it is null getForm_date reports created_time
     * instead.
     */
    @DatabaseField
    private String form_date;

    @DatabaseField
    private String screened_date;

    @DatabaseField
    private int attribute_id;

    @DatabaseField
    private String attribute_history;

    /**
     * canBeNull = false only adds NOT NULL to a table ORMLite creates; a primitive int is never
     * null, so an unset value is stored as 0.
     */
    @DatabaseField(canBeNull = false)
    private int screening_type_id;

    /**
     * defaultValue sets the column default in a table ORMLite creates, while the Java field itself
     * still starts at 0.
     */
    @DatabaseField(defaultValue = "0")
    private int ind_state;

    @DatabaseField(defaultValue = "0")
    private int lost_follow;

    @DatabaseField
    private String created_user;

    /**
     * date is in String format with format "yyyy-MM-dd HH:mm:ss".
     */
    @DatabaseField
    private String created_time;

    @DatabaseField
    private String lat_long;

    @DatabaseField
    private String program_id;

    @DatabaseField
    private String txn_user_id;

    @DatabaseField
    private String txn_sub_center;

    @DatabaseField(defaultValue = "1")
    private int controlled;

    /**
     * NOT NULL and a String, so setTxn_time must run before the row is inserted into a table
     * ORMLite created.
     */
    @DatabaseField(canBeNull = false)
    private String txn_time;

    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    @DatabaseField
    private String sync_time;

    @DatabaseField(canBeNull = false)
    private int global_txn_num;

    /**
     * Nullable link; ORMLite stores only the referenced row's id, and foreignAutoRefresh reloads
     * the full workflow_action on read.
     */
    @DatabaseField(columnName = "workflow_action_id", foreign = true, foreignAutoRefresh = true)
    private workflow_action workflow_action_id;

    @DatabaseField(canBeNull = false, columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true)
    private subcenter subcenter_id;

    @DatabaseField(columnName = "hospital_id", foreign = true, foreignAutoRefresh = true)
    private hospital hospital_id;

    /**
     * Parses form_date, or created_time when form_date is null, in the JVM default time zone. Text
     * that doesn't match gives null after an ErrorLogger.ErrorReport is built around a copy of the
     * ParseException, so callers must check for null.
     */
    public Date getForm_date() {
        // SimpleDateFormat keeps mutable state, so building one per call means no instance is
        // shared between threads.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date date;
        try {
            String ctime = (form_date == null) ? created_time : form_date;
            // parse reads from the start of the text and ignores anything after the seconds field.
            // In the pattern MM is the month and mm the minute, and HH runs 0-23, so 3:05 PM must
            // appear as "15:05".
            date = df.parse(ctime);
        } catch (ParseException pe) {
            // The report receives a new ParseException with the same message and error offset
            // rather than pe itself.
            new ErrorLogger.ErrorReport("Parse Exception", new ParseException(pe.getMessage(), pe.getErrorOffset()));
            date = null;
        }
        return date;
    }

    /**
     * Uses the same parsing and null-on-failure rule as getForm_date, reading screened_date and
     * using created_time when it is null.
     */
    public Date getScreened_date() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date date;
        try {
            String ctime = (screened_date == null) ? created_time : screened_date;
            date = df.parse(ctime);
        } catch (ParseException pe) {
            new ErrorLogger.ErrorReport("Parse Exception", new ParseException(pe.getMessage(), pe.getErrorOffset()));
            date = null;
        }
        return date;
    }

    public void setAttribute_id(int attributeId) {
        this.attribute_id = attributeId;
    }

    public void setCreated_time(Date created_time) {
        // For four-digit years the output is 19 characters, zero padded and largest unit first, so
        // comparing two stored strings as text orders them by time; the Date must not be null.
        this.created_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(created_time);
    }

    public void setForm_date(Date form_date) {
        this.form_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(form_date);
    }

    public void setScreened_date(Date screened_date) {
        this.screened_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(screened_date);
    }

    public void setSync_time(Date sync_time) {
        this.sync_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(sync_time);
    }

    public void setTxn_time(Date txn_time) {
        // Fills the NOT NULL txn_time column, formatted in the JVM default time zone like the
        // other Date setters.
        this.txn_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(txn_time);
    }

    /**
     * Unboxes its argument, so a null Integer throws NullPointerException; a plain int argument
     * binds to setAttribute_id(int) instead.
     */
    public void setAttribute_id(Integer attribute_id) {
        this.attribute_id = attribute_id;
    }

    public String getAttribute_history() {
        return attribute_history;
    }

    public int getAttribute_id() {
        return attribute_id;
    }

    public int getControlled() {
        return controlled;
    }

    /**
     * Returns the stored text, not a Date, unlike getForm_date and getScreened_date.
     */
    public String getCreated_time() {
        return created_time;
    }

    public String getCreated_user() {
        return created_user;
    }

    public int getGlobal_txn_num() {
        return global_txn_num;
    }

    public hospital getHospital_id() {
        return hospital_id;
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

    public int getLost_follow() {
        return lost_follow;
    }

    public String getProgram_id() {
        return program_id;
    }

    public int getScreening_type_id() {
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

    public workflow_action getWorkflow_action_id() {
        return workflow_action_id;
    }


    public void setAttribute_history(String attribute_history) {
        this.attribute_history = attribute_history;
    }

    public void setControlled(int controlled) {
        this.controlled = controlled;
    }

    public void setCreated_user(String created_user) {
        this.created_user = created_user;
    }

    public void setGlobal_txn_num(int global_txn_num) {
        this.global_txn_num = global_txn_num;
    }

    public void setHospital_id(hospital hospital_id) {
        this.hospital_id = hospital_id;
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

    public void setLost_follow(int lost_follow) {
        this.lost_follow = lost_follow;
    }

    public void setProgram_id(String program_id) {
        this.program_id = program_id;
    }

    public void setScreening_type_id(int screening_type_id) {
        this.screening_type_id = screening_type_id;
    }

    public void setSubcenter_id(subcenter subcenter_id) {
        this.subcenter_id = subcenter_id;
    }

    public void setTxn_sub_center(String txn_sub_center) {
        this.txn_sub_center = txn_sub_center;
    }

    public void setTxn_user_id(String txn_user_id) {
        this.txn_user_id = txn_user_id;
    }

    public void setWorkflow_action_id(workflow_action workflow_action_id) {
        this.workflow_action_id = workflow_action_id;
    }
}
