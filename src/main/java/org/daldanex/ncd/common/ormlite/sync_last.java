/*
 * Maps one row of the sync_last table through ORMLite, holding a sync record keyed by a string id.
 * The record also holds who created it, when and where, the transacting user and subcenter, an
 * individual transaction number and a transaction time. Every field is private and reached only
 * through plain getters and setters, which ORMLite and callers use to fill and read rows.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * this class is to hold last sync date/time
 */
@DatabaseTable(tableName = "sync_last")
public class sync_last {
    /**
     * Column name of the primary key, kept equal to the id field's columnName so query builders
     * can refer to it without a literal.
     */
    public static final String FIELD_ID = "id";

    @DatabaseField(columnName = FIELD_ID, unique = true, id = true)
    private String id;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private Date created_time;

    @DatabaseField
    private String lat_long;

    @DatabaseField
    private String txn_user_id;

    @DatabaseField
    private String txn_sub_center;

    @DatabaseField
    private int indv_txn_num;

    @DatabaseField
    private Date txn_time;

    /**
     * Only the referenced subcenter's id is stored in the subcenter_id column; foreignAutoRefresh
     * makes ORMLite load the full subcenter object whenever a sync_last row is read.
     */
    @DatabaseField(columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true)
    private subcenter subcenter_id;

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

    public String getLat_long() {
        return lat_long;
    }

    public subcenter getSubcenter_id() {
        return subcenter_id;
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

    public void setLat_long(String lat_long) {
        this.lat_long = lat_long;
    }

    public void setSubcenter_id(subcenter subcenter_id) {
        this.subcenter_id = subcenter_id;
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
