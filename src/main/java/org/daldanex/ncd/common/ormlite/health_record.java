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
 * ORMLite entity for the "health_record" table. Unlike the other tables, getTxn_time and
 * getAssessment_date here return parsed Date values rather than the stored strings.
 */
@DatabaseTable(tableName = "health_record")
public class health_record {
    /**
     * Column names for queries. FIELD_CPHM_ID is "individual_id" and FIELD_ENTER_DATE is
     * "created_time".
     */
    public static final String FIELD_PK = "id";
    public static final String FIELD_CPHM_ID = "individual_id";
    public static final String FIELD_SCREENING_ID = "screening_id";
    public static final String FIELD_SCREENING_TYPE = "screening_type_id";
    public static final String FIELD_RECORD_TYPE = "health_record_type_id";
    public static final String FIELD_CREATED_USER = "created_user";
    public static final String FIELD_ENTER_DATE = "created_time";
    public static final String FIELD_IND_STATUS = "ind_state";
    /**
     * String primary key, not generated. The caller sets it before creating the row.
     */
    @DatabaseField(canBeNull = false, id = true, unique = true)
    private String id;

    /**
     * Marked nullable, but the Java field is a primitive int, so an unset value is written as 0
     * and this class never writes NULL.
     */
    @DatabaseField (canBeNull = true)
    private int screening_type_id;

    @DatabaseField (canBeNull = true)
    private String data;

    /**
     * An optional link to the individual. Auto-refresh may follow that row's own foreign fields up
     * to four levels deep, adding queries to each read.
     */
    @DatabaseField(canBeNull = true, columnName = "individual_id", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4)
    private individual individual_id;

    @DatabaseField(canBeNull = true, columnName = "screening_id", foreign = true, foreignAutoRefresh = true)
    private screening screening_id;

    @DatabaseField
    private int health_record_type_id;

    /**
     * Required foreign key. The subcenter must be set before saving.
     */
    @DatabaseField(canBeNull = false, foreign = true, columnName = "subcenter_id",foreignAutoRefresh = true)
    private subcenter subcenter_id;

    @DatabaseField(defaultValue = "0")
    private int ind_state;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private String created_time;

    @DatabaseField
    private String lat_long;
    /**
     * Date-only text in "yyyy-MM-dd" form, unlike the "yyyy-MM-dd HH:mm:ss" timestamps. When it is
     * null, getAssessment_date uses created_time in its place.
     */
    @DatabaseField
    private String assessment_date;

    @DatabaseField
    private String txn_sub_center;

    @DatabaseField
    private String txn_user_id;

    @DatabaseField(canBeNull = false)
    private String txn_time;

    @DatabaseField(canBeNull = false)
    private int global_txn_num;

    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    @DatabaseField
    private String sync_time;

    /**
     * Returns assessment_date as a Date at midnight in the default time zone. If assessment_date
     * is null, it uses created_time instead, and only the leading "yyyy-MM-dd" part is read
     * because DateFormat.parse(String) ignores trailing text. So "... 14:30:00" still yields
     * midnight of that day.
     */
    public Date getAssessment_date() {
        Date date = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {

            date = dateFormat.parse(
                            assessment_date != null ? assessment_date : created_time);
        } catch (ParseException e) {
            // On unparseable text, the failure is passed to ErrorLogger.ErrorReport as a new
            // ParseException with the same message and offset, and the method returns null.
            new ErrorLogger.ErrorReport("Parse Exception", new ParseException(e.getMessage(), e.getErrorOffset()));
        }
        return date;
    }

    /**
     * Parses the stored "yyyy-MM-dd HH:mm:ss" text back into a Date in the default time zone.
     * Callers must handle null, which is returned after a parse failure.
     */
    public Date getTxn_time() {
        Date transactionDate = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            transactionDate = dateFormat.parse(txn_time);
        } catch (ParseException e) {
            new ErrorLogger.ErrorReport("Parse Exception", new ParseException(e.getMessage(), e.getErrorOffset()));
        }
        return transactionDate;
    }

    public void setAssessment_date(Date assessment_date) {
        // Only the calendar day is kept, so the time of day in the argument is dropped.
        this.assessment_date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(assessment_date);
    }

    /**
     * These setters format with "yyyy-MM-dd HH:mm:ss" and Locale.ENGLISH, using a new
     * SimpleDateFormat per call because that class is not thread-safe.
     */
    public void setCreated_time(Date createdTime) {
        this.created_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(createdTime);
    }

    public void setSync_time(Date syncTime) {
        this.sync_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(syncTime);
    }

    public void setTxn_time(Date txnTime) {
        this.txn_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(txnTime);
    }

    /**
     * Gets the value of the Created_time property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getCreated_time() {
        return created_time;
    }

    /**
     * Gets the value of the Created_user property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getCreated_user() {
        return created_user;
    }

    /**
     * Gets the value of the Data property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getData() {
        return data;
    }

    /**
     * Gets the value of the global_txn_num property.
     */
    public int getGlobal_txn_num() {
        return global_txn_num;
    }

    /**
     * Gets the value of the health_record_type_id property.
     *
     * @return
     *          possible object is
     *          {@code int}
     *
     */
    public int getHealth_record_type_id() {
        return health_record_type_id;
    }

    /**
     * Gets the value of the Id property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the value of the Ind_state property.
     *
     * @return
     *          possible object is
     *          {@code int}
     *
     */
    public int getInd_state() {
        return ind_state;
    }

    /**
     * Gets the value of the individual_id property.
     *
     * @return
     *          possible object is
     *          {@link individual }
     *
     */
    public individual getIndividual_id() {
        return individual_id;
    }

    /**
     * Gets the value of the indv_txn_num property.
     *
     * @return
     *          possible object is
     *          {@code int}
     *
     */
    public int getIndv_txn_num() {
        return indv_txn_num;
    }

    /**
     * Gets the value of the lat_long property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getLat_long() {
        return lat_long;
    }

    /**
     * Gets the value of the screening_id property.
     *
     * @return
     *          possible object is
     *          {@link screening }
     *
     */
    public screening getScreening_id() {
        return screening_id;
    }

    /**
     * Gets the value of the screening_type_id property.
     *
     * @return
     *          possible object is
     *          {@code int}
     *
     */
    public int getScreening_type_id() {
        return screening_type_id;
    }

    public subcenter getSubcenter_id() {return subcenter_id;}

    public String getSync_time() {return sync_time;}

    /**
     * Gets the value of the Txn_sub_center property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getTxn_sub_center() {
        return txn_sub_center;
    }

    /**
     * Gets the value of the Txn_user_id property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getTxn_user_id() {
        return txn_user_id;
    }

    /**
     * Sets the value of the Created_user property.
     *
     * @param createdUser
     *          allowed object is
     *          {@link String }
     *
     */
    public void setCreated_user(String createdUser) {
        this.created_user = createdUser;
    }

    /**
     * Sets the value of the Data property.
     *
     * @param data
     *          allowed object is
     *          {@link String }
     *
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * Sets the value of the global_txn_num property.
     *
     * @param globalTxnNum
     *          allowed object is
     *          {@code int}
     *
     */
    public void setGlobal_txn_num(int globalTxnNum) {
        this.global_txn_num = globalTxnNum;
    }

    /**
     * Sets the value of the health_record_type_id property.
     *
     * @param healthRecordTypeId
     *          allowed object is
     *          {@code int}
     *
     */
    public void setHealth_record_type_id(int healthRecordTypeId) {
        this.health_record_type_id = healthRecordTypeId;
    }

    /**
     * Sets the value of the Id property.
     *
     * @param id
     *          allowed object is
     *          {@link String }
     *
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets the value of the Ind_state property.
     *
     * @param indState
     *          allowed object is
     *          {@code int}
     *
     */
    public void setInd_state(int indState) {
        this.ind_state = indState;
    }

    /**
     * Sets the value of the individual_id property.
     *
     * @param individual
     *          allowed object is
     *          {@link individual }
     *
     */
    public void setIndividual_id(individual individual) {
        this.individual_id = individual;
    }

    /**
     * Sets the value of the indv_txn_num property.
     *
     * @param indvTxnNum
     *          allowed object is
     *          {@code int}
     *
     */
    public void setIndv_txn_num(int indvTxnNum) {
        this.indv_txn_num = indvTxnNum;
    }

    /**
     * Sets the value of the lat_long property.
     *
     * @param latLong
     *          allowed object is
     *          {@link String }
     *
     */
    public void setLat_long(String latLong) {
        this.lat_long = latLong;
    }

    /**
     * Sets the value of the screening_id property.
     *
     * @param screening
     *          allowed object is
     *          {@link screening }
     *
     */
    public void setScreening_id(screening screening) {
        this.screening_id = screening;
    }

    /**
     * Sets the value of the screening_type_id property.
     *
     * @param screeningTypeId
     *          allowed object is
     *          {@code int}
     *
     */
    public void setScreening_type_id(int screeningTypeId) {
        this.screening_type_id = screeningTypeId;
    }

    public void setSubcenter_id(subcenter subcenter_id) {this.subcenter_id = subcenter_id;}

    /**
     * Sets the value of the Txn_sub_center property.
     *
     * @param txnSubCenter
     *          allowed object is
     *          {@link String }
     *
     */
    public void setTxn_sub_center(String txnSubCenter) {
        this.txn_sub_center = txnSubCenter;
    }

    /**
     * Sets the value of the Txn_user_id property.
     *
     * @param txnUserId
     *          allowed object is
     *          {@link String }
     *
     */
    public void setTxn_user_id(String txnUserId) {
        this.txn_user_id = txnUserId;
    }

    /**
     * individual_id, screening_id and subcenter_id are printed through their own toString. With
     * auto-refresh, that can print whole related rows.
     */
    @Override
    public String toString() {
        return "health_record{" +
                "id='" + id + '\'' +
                ", screening_type_id=" + screening_type_id +
                ", data='" + data + '\'' +
                ", individual_id=" + individual_id +
                ", screening_id=" + screening_id +
                ", health_record_type_id=" + health_record_type_id +
                ", subcenter_id=" + subcenter_id +
                ", ind_state=" + ind_state +
                ", created_user='" + created_user + '\'' +
                ", created_time=" + created_time +
                ", lat_long='" + lat_long + '\'' +
                ", txn_sub_center='" + txn_sub_center + '\'' +
                ", txn_user_id='" + txn_user_id + '\'' +
                ", txn_time=" + txn_time +
                ", global_txn_num=" + global_txn_num +
                ", indv_txn_num=" + indv_txn_num +
                ", sync_time=" + sync_time +
                '}';
    }
}
