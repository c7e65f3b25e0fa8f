package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity for the "health_record_type" lookup table, read and written through the plain
 * accessors below.
 */
@DatabaseTable(tableName = "health_record_type")
public class health_record_type {
    /**
     * Column-name constants for queries. They map to the "id" and "short_description" columns of
     * this table.
     */
    public static final String FIELD_HOSPITAL_ID = "id";
    public static final String FIELD_HOSPITAL_NAME = "short_description";
    /**
     * A Long primary key marked id rather than generatedId. ORMLite does not assign it, so setId
     * must supply it before the row is created.
     */
    @DatabaseField(id = true)
    private Long id;
    @DatabaseField
    private String long_description;
    @DatabaseField
    private String short_description;
    /**
     * Stored as a plain int column and read and written through getJson_structure and
     * setJson_structure.
     */
    @DatabaseField
    private int json_structure;

    /**
     * Gets the value of the id property.
     *
     * @return
     *          possible object is
     *          {@link Long }
     *
     */
    public Long getId() {
        return id;
    }
    /**
     * Gets the value of the json_structure property.
     *
     * @return
     *          possible object is
     *          {@code int}
     *
     */
    public int getJson_structure() {
        return json_structure;
    }
    /**
     * Gets the value of the long_description property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getLong_description() {
        return long_description;
    }
    /**
     * Gets the value of the short_description property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getShort_description() {
        return short_description;
    }
    /**
     * Sets the value of the id property.
     *
     * @param value
     *          allowed object is
     *          {@link Long }
     *
     */
    public void setId(Long value) {
        this.id = value;
    }
    /**
     * Sets the value of the json_structure property.
     *
     * @param value
     *          allowed object is
     *          {@code int}
     *
     */
    public void setJson_structure(int value) {this.json_structure = value;}
    /**
     * Sets the value of the long_description property.
     *
     * @param value
     *          allowed object is
     *          {@link String }
     *
     */
    public void setLong_description(String value) {
        this.long_description = value;
    }
    /**
     * Sets the value of the short_description property.
     *
     * @param value
     *          allowed object is
     *          {@link String }
     *
     */
    public void setShort_description(String value) {
        this.short_description = value;
    }
}
