package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * this table holds a priority for each workflow action id
 */
@DatabaseTable(tableName = "workflow_action_id_priority")
public class workFlowActionIDPriority {

    // priority of the action ID
    @DatabaseField
    private String priority;

    // workflow action id, stored in the workflow_action_id column
    @DatabaseField(canBeNull = false, unique = true, id = true, columnName = "workflow_action_id")
    private String id;

    public String getId() {
        return id;
    }

    /**
     * Priority is text. An SQL ordering on it compares strings, so "10" comes before "2".
     */
    public String getPriority() {
        return priority;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }
}
