/*
 * Maps rows of the state table through ORMLite with a Long primary key. Here created_time is a
 * java.util.Date that ORMLite persists directly, not formatted text as in the screening classes.
 * No constructor is declared, so Java supplies the public no-argument one that ORMLite needs.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "state")
public class state {

    /**
     * STATE table for state information.
     */
    public static final String FIELD_STATEID = "id";

    /**
     * id = true makes this the primary key that ORMLite uses for lookups, updates and deletes by
     * id; it is not generated, so setId must run before create.
     */
    @DatabaseField(canBeNull = false, id = true, columnName = "id", unique = true)
    private Long id;

    @DatabaseField
    private String alias_id;

    @DatabaseField
    private String name;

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

    public Long getId() {
        return id;
    }

    public String getLat_long() {
        return lat_long;
    }

    public String getName() {
        return name;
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

    public void setId(Long id) {
        this.id = id;
    }

    public void setLat_long(String lat_long) {
        this.lat_long = lat_long;
    }

    public void setName(String name) {
        this.name = name;
    }
}
