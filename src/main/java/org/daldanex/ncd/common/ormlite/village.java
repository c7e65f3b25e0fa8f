/*
 * Maps the village table: each row is keyed by a string id and carries an alias id, creation user,
 * time and location, a required name, a population count and a required link to its subcenter.
 * Values move through plain getters and setters that check nothing, leaving the not-null rules to
 * the database.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "village")
public class village {

    /**
     * Column names for the id, subcenter link and name, matching the columns the fields below map
     * to, for use in queries.
     */
    public static final String FIELD_VILLAGEID = "id";
    public static final String FIELD_SUBCENTERID = "subcenter_id";
    public static final String FIELD_VILLAGENAME = "name";

    @DatabaseField(canBeNull = false, unique = true, id = true)
    private String id;

    @DatabaseField
    private String alias_id;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private Date created_time;

    @DatabaseField
    private String lat_long;

    @DatabaseField(canBeNull = false)
    private String name;

    /**
     * A primitive long, so a population that is never set is written as 0.
     */
    @DatabaseField
    private long population;

    /**
     * Only the subcenter's id is stored; reads auto-load the subcenter and its foreign objects up
     * to eight levels deep.
     */
    @DatabaseField(foreign = true, canBeNull = false, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 8, columnName = "subcenter_id")
    private subcenter subcenter_id;

    public String getAlias_id() {
        return this.alias_id;
    }

    public Date getCreated_time() {
        return this.created_time;
    }

    public String getCreated_user() {
        return this.created_user;
    }

    public String getId() {
        return this.id;
    }

    public String getLat_long() {
        return this.lat_long;
    }

    public String getName() {
        return this.name;
    }

    public long getPopulation() {
        return this.population;
    }

    public subcenter getSubcenter_id() {
        return this.subcenter_id;
    }

    public void setAlias_id(String aliasId) {
        this.alias_id = aliasId;
    }

    public void setCreated_time(Date createdTime) {
        this.created_time = createdTime;
    }

    public void setCreated_user(String createdUser) {
        this.created_user = createdUser;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLat_long(String latLong) {
        this.lat_long = latLong;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPopulation(long population) {
        this.population = population;
    }

    public void setSubcenter_id(subcenter subcenterId) {
        this.subcenter_id = subcenterId;
    }
}
