package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * ORMLite entity for the "help_tickets" table. It relies on the implicit no-argument constructor,
 * which ORMLite needs to build rows.
 */
@DatabaseTable(tableName = "help_tickets")
public class help_tickets {
    /**
     * String primary key, not generated. The caller must set it before creating the row.
     */
    @DatabaseField(canBeNull = false, id = true, unique = true)
    private String id;

    /**
     * Unlike the other tables, this is a java.util.Date field, so ORMLite chooses how it is
     * persisted. There is no formatted-string setter here.
     */
    @DatabaseField
    private Date created_time;

    /**
     * Required. The subcenter's id is stored in "subcenter_id", and a null subcenter makes the
     * insert fail. foreignAutoRefresh loads the subcenter on each read.
     */
    @DatabaseField(canBeNull = false, columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true)
    private subcenter subcenter_id;

    @DatabaseField
    private String message;

    /**
     * Gets the value of the created_time property
     *
     * @return
     *          possible object is
     *          {@link Date }
     *
     * */
    public Date getCreated_time() {
        return created_time;
    }

    /**
     * Gets the value of the id property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getId() {
        return id;
    }


    /**
     * Gets the value of the message property.
     *
     * @return
     *          possible object is {@link String }
     *
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets the value of the subcenter_id property.
     *
     * @return
     *          possible object is
     *          {@link subcenter }
     *
     */
    public subcenter getSubcenter_id() {return subcenter_id;}

    /**
     * Sets the value of the created_time property.
     *
     * @param value
     *      allowed object is {@link Date }
     *
     */
    public void setCreated_time(Date value) {
        this.created_time = value;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value
     *          allowed object is {@link String }
     *
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Sets the value of the message property.
     *
     * @param value
     *          allowed object is {@link String }
     *
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Sets the value of the subcenter_id property.
     *
     * @param value
     *          allowed object is
     *          {@link subcenter }
     *
     */
    public void setSubcenter_id(subcenter value) {this.subcenter_id = value;}
}
