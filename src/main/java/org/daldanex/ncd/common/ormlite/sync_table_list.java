package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * this class is used for storing sync meta data which defines the behaviour of each table sync. There will be one table sync record for each table to be synced with server.
 */

@DatabaseTable(tableName = "sync_table_list")
public class sync_table_list {

    /**
     * The column below is bound to this constant. Queries by table name should use it.
     */
    public static final String FIELD_TABLE_NAME = "table_name";



    @DatabaseField
    private String sync_direction;

    @DatabaseField
    private String sync_status;

    /**
     * The database assigns this on create. Both constructors leave it at 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int table_id;

    @DatabaseField(columnName = FIELD_TABLE_NAME)
    private String table_name;


    @DatabaseField
    private String sync_refresh_type;

    /**
     * Nullable. Neither constructor sets it.
     */
    @DatabaseField
    private String pull_query;

    // name of the primary key field for table
    @DatabaseField
    private String primary_key;

    // order of table to be sent during sync
    @DatabaseField
    private String sync_order;




    /**
     * Stored as text, so an SQL ORDER BY on this column compares strings: "10" sorts before "9".
     */
    public String getSync_order() {
        return sync_order;
    }

    public void setSync_order(String sync_order) {
        this.sync_order = sync_order;
    }

    public String getPrimary_key() {
        return primary_key;
    }


    public void setPrimary_key(String primary_key) {
        this.primary_key = primary_key;
    }

    /**
     * ORMLite needs a no-argument constructor to build objects from rows.
     */
    public sync_table_list() {

    }
    /**
     * pull_query and sync_order stay null here and must be set separately if needed.
     */
    public sync_table_list(String table_name, String sync_refresh_type, String sync_direction, String sync_status, String primary_key) {
        this.table_name = table_name;
        this.sync_refresh_type = sync_refresh_type;
        this.sync_direction = sync_direction;
        this.sync_status = sync_status;
        this.primary_key = primary_key;
    }


    public String getPull_query() {
        return pull_query;
    }

    public void setPull_query(String pullQuery) {
        this.pull_query = pullQuery;
    }


    public String getSync_direction() {
        return sync_direction;
    }

    public void setSync_direction(String sync_direction) {
        this.sync_direction = sync_direction;
    }

    public String getSync_refresh_type() {
        return sync_refresh_type;
    }

    public void setSync_refresh_type(String sync_refresh_type) {
        this.sync_refresh_type = sync_refresh_type;
    }

    public String getSync_status() {
        return sync_status;
    }

    public void setSync_status(String sync_status) {
        this.sync_status = sync_status;
    }

    public String getTable_name() {return table_name;}

    public void setTable_name(String table_name) {this.table_name = table_name;}
}
