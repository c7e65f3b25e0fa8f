/*
 * Maps lc_user_village_mapping rows, each linking one lc_user to a village and a subcenter with an
 * is_active flag; all three links are foreign fields that ORMLite loads in full when a mapping is
 * read.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "lc_user_village_mapping")
public class lc_user_village_mapping {

	@DatabaseField(columnName = "id", canBeNull = false, unique = true, id = true)
	private String id;
	//subcenter_id
	@DatabaseField(columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true)
	private subcenter subcenter_id;
	//village_id
	@DatabaseField(columnName = "village_id", foreign = true, foreignAutoRefresh = true)
	private village village_id;
	
	/**
	 * Stored as the user's text id; FIELD_USER_ID names this column for queries by user.
	 */
	@DatabaseField(columnName = "lc_user_id", foreign = true, foreignAutoRefresh = true)
	private lc_user lc_user_id;
	
	/**
	 * Boxed, so an inactive row (false) stays distinct from a row with no flag (NULL).
	 */
	@DatabaseField
	private Boolean is_active;
	
	public static final String USER_FIELD_NAME="id";
	public static final String FIELD_USER_ID="lc_user_id";
	public String getId() {
		return id;
	}
	public Boolean getIs_active() {
		return is_active;
	}
	public lc_user getLc_user_id() {
		return lc_user_id;
	}
	public subcenter getSubcenter_id() {
		return subcenter_id;
	}
	public village getVillage_id() {
		return village_id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setIs_active(Boolean is_active) {
		this.is_active = is_active;
	}
	public void setLc_user_id(lc_user lc_user_id) {
		this.lc_user_id = lc_user_id;
	}
	public void setSubcenter_id(subcenter subcenter_id) {
		this.subcenter_id = subcenter_id;
	}
	public void setVillage_id(village village_id) {
		this.village_id = village_id;
	}
}
