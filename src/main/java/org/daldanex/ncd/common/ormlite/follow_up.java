package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ORMLite entity for the "follow_up" table. Most timestamps are kept as "yyyy-MM-dd HH:mm:ss"
 * text, written through the Date-taking setters below.
 */
@DatabaseTable(tableName = "follow_up")
public class follow_up  {
    /**
     * Column names for queries. FIELD_CPHM_DISEASE_TYPE maps to "disease_type_id", which is a
     * plain text column, not a foreign key.
     */
    public static final String FIELD_FOLLOWUP_ID = "id";
    public static final String FIELD_SCREENING_ID = "screening_id";
    public static final String FIELD_CPHM_INDIVIDUAL_ID = "individual_id";
    public static final String FIELD_CPHM_DISEASE_TYPE = "disease_type_id";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DUE_DATE = "due_date";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_COMPLETED = "completed";

    /**
     * String primary key, not generated. Set it with setId before creating the row. Its getter is
     * getFollowUpId, not getId.
     */
    @DatabaseField(canBeNull = false, id = true, unique = true, columnName =  "id")
    private String id;

    /**
     * Both links are nullable foreign keys, so a follow-up may exist without a screening or an
     * individual. foreignAutoRefresh loads the referenced row on every read.
     */
    @DatabaseField(columnName = "screening_id", foreign = true, foreignAutoRefresh = true)
    private screening screening_id;

    @DatabaseField(columnName = "individual_id", foreign = true, foreignAutoRefresh = true)
    private individual individual_id;

    /**
     * Read and written through getDisease_type and setDisease_type, whose names drop the "_id"
     * suffix.
     */
    @DatabaseField
    private String disease_type_id;

    @DatabaseField
    private String type;

    /**
     * Stored exactly as passed to setDue_date(String). Unlike the other time fields, it gets no
     * formatting here, so its text form is whatever the caller supplies.
     */
    @DatabaseField
    private String due_date;

    @DatabaseField
    private String reason;

    @DatabaseField
    private String response;

    /**
     * Primitive booleans always write true or false, never NULL. A new instance starts with both
     * false.
     */
    @DatabaseField
    private boolean active;

    @DatabaseField
    private boolean completed;

    /**
     * Only set through setCompleted_date(Date). No getter or setter here keeps it in step with the
     * completed flag.
     */
    @DatabaseField
    private String completed_date;

    /**
     * Required. The subcenter's id is stored in "subcenter_id", and it must be set before saving
     * or the NOT NULL insert fails.
     */
    @DatabaseField(canBeNull = false, foreign = true, columnName = "subcenter_id",foreignAutoRefresh = true)
    private subcenter subcenter_id;

    @DatabaseField(columnName = "from_user")
    private String from_user;

    /**
     * The facility ints are exposed as getFrom_level/setFrom_level and getTo_level/setTo_level. If
     * left unset they are stored as 0.
     */
    @DatabaseField
    private int from_facility;

    @DatabaseField(columnName = "to_user")
    private String to_user;

    @DatabaseField
    private int to_facility;

    @DatabaseField
    private String duration;

    @DatabaseField
    private String frequency;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private String created_time;

    @DatabaseField
    private String txn_sub_center;

    /**
     * Primitive ints, so the NOT NULL constraint always holds. They default to 0 when never set.
     */
    @DatabaseField(canBeNull = false)
    private int global_txn_num;

    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    @DatabaseField
    private String sync_time;

    @DatabaseField
    private String attributes;

    @DatabaseField
    private String txn_user_id;

    /**
     * NOT NULL, so setTxn_time(Date) must run before the row is created.
     */
    @DatabaseField(canBeNull = false)
    private String txn_time;

    /**
     * Each of these setters formats the Date as "yyyy-MM-dd HH:mm:ss" in the default time zone,
     * using a fresh SimpleDateFormat per call because that class is not thread-safe.
     * Locale.ENGLISH keeps the digits ASCII.
     */
    public void setCompleted_date(Date completed_date) {
        this.completed_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(completed_date);
    }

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
     * ORMLite instantiates rows through this no-argument constructor, so it has to remain.
     */
    public follow_up() {

    }

    /**
     * Gets the value of the attributes property
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     *  */
    public String getAttributes() {
        return attributes;
    }

    /**
     * Gets the value of the completed_date property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getCompleted_date() {
        return completed_date;
    }

    /**
     * Gets the value of the created_time property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getCreated_time() {
        return created_time;
    }

    /**
     * Gets the value of the created_user property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getCreated_user() {
        return created_user;
    }

    /**
     * Gets the value of the disease_type property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getDisease_type() {
        return disease_type_id;
    }

    /**
     * Gets the value of the due_date property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getDue_date() {
        return due_date;
    }

    /**
     * Gets the value of the duration property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getDuration() {
        return duration;
    }

    /**
     * Gets the value of the id property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getFollowUpId() {
        // Returns the primary key. This class has no getId method, even though setId exists.
        return id;
    }

    /**
     * Gets the value of the frequency property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getFrequency() {
        return frequency;
    }

    /**
     * Gets the value of the from_facility property.
     *
     * @return
     *      possible object is
     *      {@code int}
     *
     */
    public int getFrom_level() {
        // Returns the from_facility column. The method name says "level" but the column is
        // from_facility.
        return from_facility;
    }

    /**
     * Gets the value of the from_user property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getFrom_user() {
        return from_user;
    }

    /**
     * Gets the value of the global_txn_num property.
     *
     * @return
     *      possible object is
     *      {@code int}
     *
     */
    public int  getGlobal_txn_num() {
        return global_txn_num;
    }

    /**
     * Gets the value of the individual_id property.
     *
     * @return
     *      possible object is
     *      {@link individual }
     *
     */
    public individual getIndividual_id() {
        return individual_id;
    }

    /**
     * Gets the value of the indv_txn_num property.
     *
     * @return
     *      possible object is
     *      {@code int}
     *
     */
    public int getIndv_txn_num() {
        return indv_txn_num;
    }

    /**
     * Gets the value of the reason property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getReason() {
        return reason;
    }

    /**
     * Gets the value of the response property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getResponse() {
        return response;
    }

    /**
     * Gets the value of the screening_id property.
     *
     * @return
     *      possible object is
     *      {@link screening }
     *
     */
    public screening getScreening_id() {
        return screening_id;
    }

    public subcenter getSubcenter_id() {return subcenter_id;}

    public String getSync_time() {return sync_time;}

    /**
     * Gets the value of the to_facility property.
     *
     * @return
     *      possible object is
     *      {@code int}
     *
     */
    public int getTo_level() {
        // Returns the to_facility column, mirroring getFrom_level.
        return to_facility;
    }

    /**
     * Gets the value of the to_user property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getTo_user() {
        return to_user;
    }

    /**
     * Gets the value of the Txn_sub_center property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getTxn_sub_center() {
        return txn_sub_center;
    }

    /**
     * Gets the value of the Txn_time property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getTxn_time() {
        return txn_time;
    }

    /**
     * Gets the value of the Txn_user_id property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getTxn_user_id() {
        return txn_user_id;
    }

    /**
     * Gets the value of the type property.
     *
     * @return
     *      possible object is
     *      {@link String }
     *
     */
    public String getType() {
        return type;
    }

    /**
     * Gets the value of the active property.
     *
     * @return
     *      possible object is
     *      {@code boolean}
     *
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Gets the value of the completed property.
     *
     * @return
     *      possible object is
     *      {@code boolean}
     *
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Sets the value of the active property.
     *
     * @param active
     *      allowed object is
     *      {@code boolean}
     *
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     *  Set the value of the attributes property
     *
     *   @param attributes
     *      allowed object is
     *      {@link String }
     *
     */
    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    /**
     * Sets the value of the completed property.
     *
     * @param completed
     *      allowed object is
     *      {@code boolean}
     *
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Sets the value of the created_user property.
     *
     * @param created_user
     *      allowed object is
     *      {@link String }
     *
     */
    public void setCreated_user(String created_user) {
        this.created_user = created_user;
    }

    /**
     * Sets the value of the disease_type property.
     *
     * @param disease_type
     *      allowed object is
     *      {@link String }
     *
     */
    public void setDisease_type(String disease_type) {
        this.disease_type_id = disease_type;
    }

    /**
     * Sets the value of the due_date property.
     *
     * @param due_date
     *      allowed object is
     *      {@link String }
     *
     */
    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    /**
     * Sets the value of the duration property.
     *
     * @param duration
     *      allowed object is
     *      {@link String }
     *
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * Sets the value of the frequency property.
     *
     * @param frequency
     *      allowed object is
     *      {@link String }
     *
     */
    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    /**
     * Sets the value of the from_facility property.
     *
     * @param from_facility
     *      allowed object is
     *      {@code int}
     *
     */
    public void setFrom_level(int from_facility) {
        this.from_facility = from_facility;
    }

    /**
     * Sets the value of the from_user property.
     *
     * @param from_user
     *      allowed object is
     *      {@link String }
     *
     */
    public void setFrom_user(String from_user) {
        this.from_user = from_user;
    }

    /**
     * Sets the value of the global_txn_num property.
     *
     * @param global_txn_num
     *      allowed object is
     *      {@code int}
     *
     */
    public void setGlobal_txn_num(int global_txn_num) {
        this.global_txn_num = global_txn_num;
    }

    /**
     * Sets the value of the id property.
     *
     * @param id
     *      allowed object is
     *      {@link String }
     *
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets the value of the individual_id property.
     *
     * @param individual
     *      allowed object is
     *      {@link individual }
     *
     */
    public void setIndividual_id(individual individual) {
        this.individual_id = individual;
    }

    /**
     * Sets the value of the indv_txn_num property.
     *
     * @param indv_txn_num
     *      allowed object is
     *      {@code int}
     *
     */
    public void setIndv_txn_num(int indv_txn_num) {
        this.indv_txn_num = indv_txn_num;
    }

    /**
     * Sets the value of the reason property.
     *
     * @param reason
     *      allowed object is
     *      {@link String }
     *
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Sets the value of the response property.
     *
     * @param response
     *      allowed object is
     *      {@link String }
     *
     */
    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * Sets the value of the screening_id property.
     *
     * @param screening_id
     *      allowed object is
     *      {@link screening }
     *
     */
    public void setScreening_id(screening screening_id) {
        this.screening_id = screening_id;
    }

    /**
     * Sets the value of the subcenter_id property.
     *
     * @param subcenter_id
     *      allowed object is
     *      {@link subcenter }
     *
     */
    public void setSubcenter_id(subcenter subcenter_id) {
        this.subcenter_id = subcenter_id;
    }

    /**
     * Sets the value of the to_facility property.
     *
     * @param to_facility
     *      allowed object is
     *      {@code int}
     *
     */
    public void setTo_level(int to_facility) {
        this.to_facility = to_facility;
    }

    /**
     * Sets the value of the to_user property.
     *
     * @param to_user
     *      allowed object is
     *      {@link String }
     *
     */
    public void setTo_user(String to_user) {
        this.to_user = to_user;
    }

    /**
     * Sets the value of the txn_sub_center property.
     *
     * @param txn_sub_center
     *      allowed object is
     *      {@link String }
     *
     */
    public void setTxn_sub_center(String txn_sub_center) {
        this.txn_sub_center = txn_sub_center;
    }

    /**
     * Sets the value of the txn_user_id property.
     *
     * @param txn_user_id
     *      allowed object is
     *      {@link String }
     *
     */
    public void setTxn_user_id(String txn_user_id) {
        this.txn_user_id = txn_user_id;
    }

    /**
     * Sets the value of the type property.
     *
     * @param type
     *      allowed object is
     *      {@link String }
     *
     */
    public void setType(String type) {
        this.type = type;
    }
}
