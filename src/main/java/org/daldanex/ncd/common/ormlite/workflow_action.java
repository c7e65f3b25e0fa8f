/*
 * Maps the workflow_action table, keyed by a string id, where each row describes one workflow
 * action. A row holds the action text, portal and tablet status, group type, description, change
 * rule, screening type and facility. The class only carries data: its getters and setters pass
 * values through unchanged, and ORMLite fills the fields on reads.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * this table holds workflow status details
 */
@DatabaseTable(tableName = "workflow_action")
public class workflow_action {
    /**
     * Column names for query filters: FIELD_TABLET_STATUS matches the tablet_status column, and
     * FIELD_PROGRAM_ID holds the id primary key column name, since fields without a columnName
     * take their field name.
     */
    public static final String FIELD_TABLET_STATUS = "tablet_status";
    public static final String FIELD_PROGRAM_ID = "id";


    @DatabaseField(canBeNull = false)
    private String action;

    @DatabaseField
    private String portal_status;

    @DatabaseField()
    private String tablet_status;

    @DatabaseField()
    private String group_type;

    /**
     * action_change_rule and screening_type_id are primitive ints, so they are written as 0 when
     * never set, while unset string columns stay null.
     */
    @DatabaseField()
    private int action_change_rule;

    @DatabaseField()
    private String description;

    @DatabaseField()
    private int screening_type_id;

    /**
     * facility is a primitive int, so canBeNull=false is always met and an unset facility is
     * stored as 0.
     */
    @DatabaseField(canBeNull = false)
    private int facility;

    @DatabaseField(id = true, canBeNull = false, unique = true)
    private String id;

    public String getAction() {
        return action;
    }

    public int getAction_change_rule() {
        return action_change_rule;
    }

    public String getDescription() {
        return description;
    }

    public int getFacility() {
        return facility;
    }

    public String getGroup_type() {
        return group_type;
    }

    public String getId() {
        return id;
    }

    public String getPortal_status() {
        return portal_status;
    }

    public int getScreening_type_id() {
        return screening_type_id;
    }

    public String getTablet_status() {
        return tablet_status;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAction_change_rule(int action_change_rule) {
        this.action_change_rule = action_change_rule;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFacility(int facility) {
        this.facility = facility;
    }

    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPortal_status(String portal_status) {
        this.portal_status = portal_status;
    }

    public void setScreening_type_id(int screening_type_id) {
        this.screening_type_id = screening_type_id;
    }

    public void setTablet_status(String tablet_status) {
        this.tablet_status = tablet_status;
    }


}
