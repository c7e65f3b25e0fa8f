/*
 * Maps rows of the subcenter_profile table through ORMLite, linked to a required subcenter and an
 * optional village. created_time and txn_time are stored as strings in the pattern "yyyy-MM-dd
 * HH:mm:ss". The *_kotlin Date fields beside them carry no annotation, so ORMLite never writes or
 * reads them. Each *_kotlin setter updates both the Date and the string, while the plain setters
 * change only the string.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The ORM class for the {@code subcenter_profile} table.
 */
@DatabaseTable(tableName = "subcenter_profile")
public class subcenter_profile {

    /**
     * No-argument constructor used by ORMLite to construct the class.
     */
    public subcenter_profile() {

    }

    /**
     * These equal the type_of_update and subcenter_id column names, so code can refer to those
     * columns without literals.
     */
    public static final String FIELD_TYPE = "type_of_update";
    public static final String SUB_CENTER_ID = "subcenter_id";


    // Field name Id is the primary key for the subcenter_profile table.
    @SuppressWarnings("unused")
    @DatabaseField(id = true, canBeNull = false, unique = true)
    private String id;

    // Subcenter id is a foreign key
    @DatabaseField(canBeNull = false, columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true)
    private subcenter subcenter_id;

    @DatabaseField
    private String created_time;

    /**
     * Not a database column, so it is null on any row loaded by ORMLite until
     * setCreated_time_kotlin runs.
     */
    private Date created_time_kotlin;

    /**
     * Holds the individual's id as text rather than a foreign individual object, so ORMLite does
     * no lookup or refresh for it.
     */
    @DatabaseField
    private String individual_id;

    @DatabaseField
    private int type_of_update;

    @DatabaseField
    private String data;

    @DatabaseField
    private int approval_status;

    @DatabaseField(defaultValue = "0")
    private int ind_state;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private String lat_long;

    @DatabaseField
    private String txn_user_id;

    @DatabaseField
    private String txn_sub_center;

    /**
     * NOT NULL: setTxn_time or setTxn_time_kotlin has to run before insert.
     */
    @DatabaseField(canBeNull = false)
    private String txn_time;

    /**
     * Like created_time_kotlin, kept only on the object and absent from the table.
     */
    private Date txn_time_kotlin;

    @DatabaseField(canBeNull = false)
    private int indv_txn_num;


    @DatabaseField(canBeNull = false)
    private int global_txn_num;

    /**
     * Optional village link, followed on read through up to four nested levels of foreign objects.
     */
    @DatabaseField(columnName = "village_id", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4)
    private village village_id;

    /**
     * Updates only the string, so getCreated_time_kotlin keeps returning whatever Date was set
     * before.
     */
    public void setCreated_time(Date created_time) {
        this.created_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(created_time);
    }

    /**
     * Stores the Date as given and the formatted string, in the JVM default time zone, so both
     * getters describe the same moment.
     */
    public void setCreated_time_kotlin(Date created_time_kotlin) {
        this.created_time_kotlin = created_time_kotlin;
        this.created_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(created_time_kotlin);
    }

    public void setTxn_time(Date txn_time) {
        this.txn_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(txn_time);
    }

    /**
     * Sets both forms of txn_time, which also fills the NOT NULL column.
     */
    public void setTxn_time_kotlin(Date txn_time_kotlin) {
        this.txn_time_kotlin = txn_time_kotlin;
        this.txn_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(txn_time_kotlin);
    }

    /**
     * Stores the text as given without checking it against the pattern, and leaves
     * created_time_kotlin as it was.
     */
    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }

    public int getApproval_status() {
        return approval_status;
    }

    public String getCreated_time() {
        return created_time;
    }

    /**
     * Returns the Date from the last setCreated_time_kotlin call, never a parse of created_time.
     */
    public Date getCreated_time_kotlin() {
        return created_time_kotlin;
    }

    public String getCreated_user() {
        return created_user;
    }

    public String getData() {
        return data;
    }

    public int getGlobal_txn_num() {
        return global_txn_num;
    }

    public String getId() {
        return id;
    }

    public int getInd_state() {
        return ind_state;
    }

    public String getIndividual_id() {
        return individual_id;
    }

    public int getIndv_txn_num() {
        return indv_txn_num;
    }

    public String getLat_long() {
        return lat_long;
    }

    public subcenter getSubcenter_id() {
        return subcenter_id;
    }

    public String getTxn_sub_center() {
        return txn_sub_center;
    }

    public String getTxn_time() {
        return txn_time;
    }

    /**
     * Only setTxn_time_kotlin assigns this, so it is null on loaded rows.
     */
    public Date getTxn_time_kotlin() {
        return txn_time_kotlin;
    }

    public String getTxn_user_id() {
        return txn_user_id;
    }

    public int getType_of_update() {
        return type_of_update;
    }

    public village getVillage_id() {
        return village_id;
    }

    public void setApproval_status(int approval_status) {
        this.approval_status = approval_status;
    }

    public void setCreated_user(String created_user) {
        this.created_user = created_user;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setGlobal_txn_num(int global_txn_num) {
        this.global_txn_num = global_txn_num;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInd_state(int ind_state) {
        this.ind_state = ind_state;
    }

    public void setIndividual_id(String individual_id) {
        this.individual_id = individual_id;
    }

    public void setIndv_txn_num(int indv_txn_num) {
        this.indv_txn_num = indv_txn_num;
    }

    public void setLat_long(String lat_long) {
        this.lat_long = lat_long;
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

    public void setType_of_update(int type_of_update) {
        this.type_of_update = type_of_update;
    }

    public void setVillage_id(village village_id) {
        this.village_id = village_id;
    }
}
