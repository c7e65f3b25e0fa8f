/*
 * Maps rows of the subcenter table through ORMLite. Each row must reference a phc row, which
 * ORMLite loads into phc_id when a subcenter is read. No constructor is declared, so Java's
 * implicit no-argument one serves ORMLite.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "subcenter")
public class subcenter {

    /**
     * SUBCENTER table for subcenter information.
     */
    public static final String FIELD_SUBCENTERID = "id";
    /**
     * Equals the phc_id column name, so a query can match on the phc column without repeating the
     * literal.
     */
    public static final String FIELD_PHCID = "phc_id";

    @DatabaseField(canBeNull = false, id = true, columnName = "id", unique = true)
    private String id;

    @DatabaseField
    private String alias_id;

    /**
     * canBeNull = false means a subcenter can't be stored without a phc; ORMLite writes only the
     * phc's id to the column and, on read, follows links through up to four nested levels.
     */
    @DatabaseField(columnName = "phc_id", canBeNull = false, foreign = true, maxForeignAutoRefreshLevel = 4,
            foreignAutoRefresh = true)
    private phc phc_id;

    @DatabaseField
    private String name;

    /**
     * A long, so counts above Integer.MAX_VALUE (2147483647) fit; it stays 0 when unset.
     */
    @DatabaseField
    private long population;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private Date created_time;

    @DatabaseField
    private String lat_long;

    public String getAlias_id() {
        return alias_id;
    }

    public Date getCreated_time() {
        return created_time;
    }

    public String getCreated_user() {
        return created_user;
    }

    public String getId() {
        return id;
    }

    public String getLat_long() {
        return lat_long;
    }

    public String getName() {
        return name;
    }

    public phc getPhc_id() {
        return phc_id;
    }

    public long getPopulation() {
        return population;
    }

    public void setAlias_id(String alias_id) {
        this.alias_id = alias_id;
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

    public void setLat_long(String lat_long) {
        this.lat_long = lat_long;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhc_id(phc phc_id) {
        this.phc_id = phc_id;
    }

    public void setPopulation(long population) {
        this.population = population;
    }
}
