/*
 * Maps one row of the program table through ORMLite, with each annotated field stored in a column
 * of the same name. Unlike the portal_health_record classes, created_time and txn_time are Date
 * fields, so the library handles how they are stored and every accessor passes values through
 * unchanged. The two constants name the screening type and id columns for queries.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "program")
public class program {
    /**
     * Both constants equal the names of the fields below, which serve as their column names.
     */
    public static final String FIELD_SCREENING_TYPE_ID = "screening_type_id";
    public static final String FIELD_PROGRAM_ID = "id";
    @DatabaseField
    private Date created_time;
    @DatabaseField
    private String created_user;
    /**
     * String primary key assigned by the caller; canBeNull false and unique mark the column NOT
     * NULL and UNIQUE as well.
     */
    @DatabaseField(canBeNull = false, id = true, unique = true)
    private String id;
    @DatabaseField
    private int indv_txn_num;
    @DatabaseField
    private int interval;
    @DatabaseField
    private String interval_type;
    @DatabaseField
    private String lat_long;
    @DatabaseField(canBeNull = false)
    private String program_name;
    /**
     * NOT NULL int column; a value never set is written as 0.
     */
    @DatabaseField(canBeNull = false)
    private int screening_type_id;
    @DatabaseField
    private int sequence;
    @DatabaseField
    private String txn_sub_center;
    /**
     * NOT NULL Date column, so setTxn_time must be given a Date before the row is created.
     */
    @DatabaseField(canBeNull = false)
    private Date txn_time;
    @DatabaseField
    private String txn_user_id;

    /**
     * Returns the Date the library read, or null when the column is empty.
     */
    public Date getCreated_time() {
        return created_time;
    }

    public String getCreated_user() {
        return created_user;
    }

    public String getId() {
        return id;
    }

    public int getIndv_txn_num() {
        return indv_txn_num;
    }

    public int getInterval() {
        return interval;
    }

    public String getInterval_type() {
        return interval_type;
    }

    public String getLat_long() {
        return lat_long;
    }

    public String getProgram_name() {
        return program_name;
    }

    public int getScreening_type_id() {
        return screening_type_id;
    }

    public int getSequence() {
        return sequence;
    }

    public String getTxn_sub_center() {
        return txn_sub_center;
    }

    public Date getTxn_time() {
        return txn_time;
    }

    public String getTxn_user_id() {
        return txn_user_id;
    }

    public void setCreated_time(Date created_time) {
        this.created_time = created_time;
    }

    public void setCreated_user(String created_user) {
        this.created_user = created_user;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndv_txn_num(int indv_txn_num) {
        this.indv_txn_num = indv_txn_num;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setInterval_type(String interval_type) {
        this.interval_type = interval_type;
    }

    public void setLat_long(String lat_long) {
        this.lat_long = lat_long;
    }

    public void setProgram_name(String program_name) {
        this.program_name = program_name;
    }

    public void setScreening_type_id(int screening_type_id) {
        this.screening_type_id = screening_type_id;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setTxn_sub_center(String txn_sub_center) {
        this.txn_sub_center = txn_sub_center;
    }

    public void setTxn_time(Date txn_time) {
        this.txn_time = txn_time;
    }

    public void setTxn_user_id(String txn_user_id) {
        this.txn_user_id = txn_user_id;
    }
}
