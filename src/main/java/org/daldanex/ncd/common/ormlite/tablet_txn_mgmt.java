/*
 * Maps tablet_txn_mgmt, which holds one row per transacting user, keyed by txn_user_id, with that
 * user's subcenter and two non-null long counters, cphm_id_count and global_txn_num. Reading a
 * counter, changing it and saving it back is left to callers through the plain getters and
 * setters.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * this class is for holding transaction management data for each tablet user, such as the id count and the global txn number
 */
@DatabaseTable(tableName = "tablet_txn_mgmt")
public class tablet_txn_mgmt {

    public static final String FIELD_USERNAME = "txn_user_id";

    /**
     * Required foreign key: a null subcenter conflicts with canBeNull=false on insert, and reads
     * auto-load the subcenter object.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false,
            columnName = "subcenter_id")
    private subcenter subcenter_id;

    /**
     * Primary key and the FIELD_USERNAME column, so a lookup on that constant returns at most one
     * row.
     */
    @DatabaseField(columnName = FIELD_USERNAME, unique = true, canBeNull = false, id = true)
    private String txn_user_id;

    @DatabaseField(canBeNull = false)
    private long cphm_id_count;

    @DatabaseField(canBeNull = false)
    private long global_txn_num;

    public long getCphm_id_count() {
        return cphm_id_count;
    }

    public void setCphm_id_count(long cphm_id_count) {
        this.cphm_id_count = cphm_id_count;
    }

    public long getGlobal_txn_num() {
        return global_txn_num;
    }

    public void setGlobal_txn_num(long global_txn_num) {
        this.global_txn_num = global_txn_num;
    }

    public subcenter getSubcenter_id() {
        return subcenter_id;
    }

    public void setSubcenter_id(subcenter subcenter_id) {
        this.subcenter_id = subcenter_id;
    }

    public String getTxn_user_id() {
        return txn_user_id;
    }

    public void setTxn_user_id(String txn_user_id) {
        this.txn_user_id = txn_user_id;
    }


}
