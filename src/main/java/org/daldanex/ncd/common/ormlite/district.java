/*
 * ORMLite entity for the district table, keyed by a Long id and linked to a state row; block rows
 * point here through their district_id column.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "district")
public class district {

	/**
	 * Query constants naming the id and state_id columns.
	 */
	public static final String FIELD_DISTRICTID = "id";
	public static final String FIELD_STATEID = "state_id";

	@DatabaseField
	private String alias_id;

	@DatabaseField
	private Date created_time;

	@DatabaseField
	private String created_user;

	/**
	 * Assigned primary key; callers set it before create.
	 */
	@DatabaseField(id = true, canBeNull = false, unique = true, columnName = "id")
	private Long id;

	@DatabaseField
	private String lat_long;

	@DatabaseField
	private String name;

	/**
	 * Holds the state object but stores only its id; foreignAutoRefresh loads the full state on
	 * each district query, and without canBeNull=false a district may lack a state, unlike block,
	 * whose district is required.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = FIELD_STATEID)
	private state state_id;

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

	public state getState_id() {
		return state_id;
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

	public void setState_id(state state_id) {
		this.state_id = state_id;
	}

}
