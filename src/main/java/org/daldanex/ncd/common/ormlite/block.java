/*
 * ORMLite entity for the block table; each row is keyed by a Long id and linked to its district
 * row through a foreign key.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "block")
public class block {

	/**
	 * Query constants matching the id and district_id column names.
	 */
	public static final String FIELD_BLOCKID = "id";
	public static final String FIELD_DISTRICTID = "district_id";

	@DatabaseField
	private String alias_id;

	@DatabaseField
	private Date created_time;

	@DatabaseField
	private String created_user;

	/**
	 * Only the district's id is stored in the column; with foreignAutoRefresh, loading a block
	 * also queries and fills the district object, and district in turn refreshes its state,
	 * following such links up to four levels. canBeNull=false means a block needs its district set
	 * before it is saved.
	 */
	@DatabaseField(foreign=true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel=4, canBeNull = false, columnName = FIELD_DISTRICTID)
	private district district_id;

	/**
	 * The id is assigned, not generated, so callers set it before create.
	 */
	@DatabaseField(id = true, canBeNull = false, unique = true, columnName = FIELD_BLOCKID)
	private Long id;
	

	@DatabaseField
	private String lat_long;
	
	@DatabaseField
	private String name;

	public String getAlias_id() {
		return alias_id;
	}

	public Date getCreated_time() {
		return created_time;
	}

	public String getCreated_user() {
		return created_user;
	}

	public district getDistrict_id() {
		return district_id;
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

	public void setDistrict_id(district district_id) {
		this.district_id = district_id;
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
