/*
 * Maps the phc table: a Long id, name, alias, coordinates and creation data, plus foreign links to
 * a block and a taluka that ORMLite loads along with each phc.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "phc")
public class phc {

	/**
	 * Boxed Long with no generatedId, so the id stays null until setId supplies it.
	 */
	@DatabaseField(canBeNull = false, unique = true, columnName = "id", id = true)
	private Long id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String alias_id;

	@DatabaseField
	private String lat_long;

	@DatabaseField
	private Date created_time;

	@DatabaseField
	private String created_user;

	// foreign keys
	@DatabaseField(columnName = "block_id", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4)
	private block block_id;

	/**
	 * taluka_id is NOT NULL while block_id may be empty; both auto-refresh through up to four
	 * nested levels of foreign fields, above ORMLite's default of two, so loading one phc can pull
	 * in a chain of parent rows.
	 */
	@DatabaseField(canBeNull = false, columnName = "taluka_id", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4)
	private taluka taluka_id;

	public static final String FIELD_PHCID = "id";
	public static final String FIELD_TALUKID = "taluka_id";

	public String getAlias_id() {
		return alias_id;
	}

	public block getBlock_id() {
		return block_id;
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

	public taluka getTaluka_id() {
		return taluka_id;
	}

	public void setAlias_id(String alias_id) {
		this.alias_id = alias_id;
	}

	public void setBlock_id(block block_id) {
		this.block_id = block_id;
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

	public void setTaluka_id(taluka taluka_id) {
		this.taluka_id = taluka_id;
	}
}
