/*
 * Maps the sync_status table, one row per table name, recording pull and push success and failure
 * markers plus an optional failure reason. The class has setters only, so reading values back
 * depends on ORMLite filling the private fields.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "sync_status")
public class sync_status {
    @DatabaseField(unique = true, canBeNull = false, id = true)
    private String TBL_NAME;

    /**
     * The four counters are strings whose column default is "0", so a caller storing numbers must
     * pass them as text.
     */
    @DatabaseField(defaultValue = "0")
    private String pull_success;

    @DatabaseField(defaultValue = "0")
    private String push_success;

    @DatabaseField(defaultValue = "0")
    private String pull_failed;

    @DatabaseField(defaultValue = "0")
    private String push_failed;

    @DatabaseField(canBeNull = true)
    private String fail_reason;

    public static final String FIELD_TBL = "TBL_NAME";


    public void setFail_reason(String fail_reason) {
        this.fail_reason = fail_reason;
    }

    public void setPull_failed(String pull_failed) {
        this.pull_failed = pull_failed;
    }

    public void setPull_success(String pull_success) {
        this.pull_success = pull_success;
    }

    public void setPush_failed(String push_failed) {
        this.push_failed = push_failed;
    }

    public void setPush_success(String push_success) {
        this.push_success = push_success;
    }

    public void setTBL_NAME(String TBL_NAME) {
        this.TBL_NAME = TBL_NAME;
    }

}
