/*
 * ORMLite entity mapped to the id_data_dump table, keyed by a string id and holding a registration
 * number, an individual id, type and subcenter numbers, transaction bookkeeping and a free-form
 * data string. getData is its only method, so ORMLite fills and reads every other field directly.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "id_data_dump")
public class id_data_dump {

    @DatabaseField(canBeNull = false, id = true, unique = true)
    private String id;


    /**
     * FIELD_ID names the Registration_no column, not the id primary key, so a query built with
     * this constant filters on registration number.
     */
    public static final String FIELD_ID = "Registration_no";
    @DatabaseField
    private String Registration_no;

    public static final String FIELD_CPHM_ID = "individual_id";
    @DatabaseField
    private String individual_id;

    @DatabaseField
    private boolean isUsed;

    @DatabaseField
    private int type_id;
    @DatabaseField
    private int subcenter_id;


    /**
     * The two int columns always hold a value, 0 if never set. txn_time, a Date, must be set
     * before create because its column is declared NOT NULL.
     */
    @DatabaseField(canBeNull = false)
    private int indv_txn_num;
    @DatabaseField(canBeNull = false)
    private int global_txn_num;

    @DatabaseField
    private String data;

    @DatabaseField
    private String txn_sub_center;

    @DatabaseField
    private String lat_long;

    @DatabaseField(canBeNull = false)
    private Date txn_time;

    @DatabaseField
    private String txn_user_id;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private java.util.Date created_time;

    @DatabaseField
    private java.util.Date sync_time;

    public String getData() {
        return data;
    }
}
