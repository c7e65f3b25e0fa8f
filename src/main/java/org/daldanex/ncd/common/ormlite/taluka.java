/*
 * Maps the taluka table, where each row has a Long primary key, an alias id, creation user, time
 * and location, a name, and a required link to its district. ORMLite fills the private fields on
 * reads, and the getters and setters pass values through unchanged.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "taluka")
public class taluka {

    /**
     * Column names for the id and the district link, kept equal to the columnName values below so
     * queries can filter on them.
     */
    public static final String FIELD_TALUKID = "id";

    public static final String FIELD_DISTRICTID = "district_id";

    @DatabaseField(columnName = FIELD_TALUKID, unique = true, id = true, canBeNull = false)
    private Long id;

    @DatabaseField
    private String alias_id;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private Date created_time;

    @DatabaseField
    private String lat_long;

    @DatabaseField
    private String name;

    /**
     * Only the district's id is stored; reading a taluka auto-loads the district object and its
     * own foreign objects, up to four levels deep.
     */
    @DatabaseField(columnName = "district_id", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4, canBeNull = false)
    private district district_id;

    public String getAlias_id() {
        return alias_id;
    }

    public Date getCreated_time() {
        return this.created_time;
    }

    public String getCreated_user() {
        return this.created_user;
    }

    public district getDistrict_id() {
        return district_id;
    }

    public Long getId() {
        return this.id;
    }

    public String getLat_long() {
        return this.lat_long;
    }

    public String getName() {
        return this.name;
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

    public void setDistrict_id(district districtId) {
        this.district_id = districtId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLat_long(String latLong) {
        this.lat_long = latLong;
    }

    public void setName(String name) {
        this.name = name;
    }
}
