/*
 * Maps the lc_user table: a text id, role, lock flag, failed-attempt count, creation data and a
 * set of location references. Seven location links (subcenter, phc, taluka, state, district,
 * block, village) are foreign fields, stored as the referenced row's id and loaded in full
 * whenever an lc_user is read, because each sets foreignAutoRefresh. hospital_id, facility_id,
 * location_id and location_type are plain numbers and link to no object.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "lc_user")
public class lc_user {

	@DatabaseField(columnName = "id", id = true, unique = true, canBeNull = false)
	private String id;

	@DatabaseField
	private String lat_long;

	@DatabaseField
	private String created_user;

	/**
	 * Held as a Date and persisted through ORMLite's own date handling; no string formatting
	 * happens in this class.
	 */
	@DatabaseField
	private Date created_time;

	@DatabaseField
	private Integer user_role_id;

	/**
	 * Boxed Boolean, so a row can be locked, unlocked or NULL; a caller unboxing getLocked() into
	 * a boolean must check for null first.
	 */
	@DatabaseField
	private Boolean locked;

	/**
	 * The failed-attempt count is text, so any counting has to parse it and write it back as a
	 * string.
	 */
	@DatabaseField
	private String num_invalid_attempts;

	public static final String USER_FIELD_NAME = "id";// database field name
														// for user id

	public static final String ISLOCKED_FIELD_NAME = "locked";// database field
																// name for
																// locked field

	public static final String FIELD_PIN = "pin_number";// database field name
														// for PIN

	public static final String FIELD_ROLE = "user_role_id";// database field
															// name for role of
															// user

	public Date getCreated_time() {
		return created_time;
	}

	public String getId() {
		return id;
	}

	public String getNum_invalid_attempts() {
		return num_invalid_attempts;
	}

	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNum_invalid_attempts(String num_invalid_attempts) {
		this.num_invalid_attempts = num_invalid_attempts;
	}

	public phc getPhc_id() {
		return phc_id;
	}

	public taluka getTaluka_id() {
		return taluka_id;
	}

	public void setTaluka_id(taluka taluka_id) {
		this.taluka_id = taluka_id;
	}

	public void setPhc_id(phc phc_id) {
		this.phc_id = phc_id;
	}

	public subcenter getSubcenter_id() {
		return subcenter_id;
	}

	public void setSubcenter_id(subcenter subcenter_id) {
		this.subcenter_id = subcenter_id;
	}

	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public Integer getUser_role_id() {
		return user_role_id;
	}

	public void setUser_role_id(Integer user_role_id) {
		this.user_role_id = user_role_id;
	}

	/**
	 * Each auto-refreshed foreign field costs its own lookup, so reading one lc_user can run seven
	 * further queries, and each referenced row may refresh its own foreign fields in turn.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "subcenter_id")
	private subcenter subcenter_id;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "phc_id")
	private phc phc_id;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "taluka_id")
	private taluka taluka_id;

	@DatabaseField(columnName = "state_id", foreign = true, foreignAutoRefresh = true)
	private state state_id;

	@DatabaseField
	private Integer hospital_id;

	@DatabaseField(columnName = "district_id", foreign = true, foreignAutoRefresh = true)
	private district district_id;

	@DatabaseField(columnName = "block_id", foreign = true, foreignAutoRefresh = true)
	private block block_id;

	@DatabaseField(columnName = "village_id", foreign = true, foreignAutoRefresh = true)
	private village village_id;

	/**
	 * Primitive int, so 0 is stored when unset, while location_type and facility_id are boxed and
	 * can be NULL.
	 */
	@DatabaseField
	private int location_id;

	@DatabaseField
	private Integer location_type;

	@DatabaseField
	private Integer facility_id;

	public block getBlock_id() {
		return block_id;
	}

	public Integer getFacility_id() {
		return facility_id;
	}

	public Integer getHospital_id() {
		return hospital_id;
	}

	public int getLocation_id() {
		return location_id;
	}

	public Integer getLocation_type() {
		return location_type;
	}

	public state getState_id() {
		return state_id;
	}

	public village getVillage_id() {
		return village_id;
	}

	public void setBlock_id(block block_id) {
		this.block_id = block_id;
	}

	public void setFacility_id(Integer facility_id) {
		this.facility_id = facility_id;
	}

	public void setHospital_id(Integer hospital_id) {
		this.hospital_id = hospital_id;
	}

	public void setLocation_id(int location_id) {
		this.location_id = location_id;
	}

	public void setLocation_type(Integer location_type) {
		this.location_type = location_type;
	}

	public void setState_id(state state_id) {
		this.state_id = state_id;
	}

	public void setVillage_id(village village_id) {
		this.village_id = village_id;
	}

	public String getCreated_user() {
		return created_user;
	}

	public void setCreated_user(String created_user) {
		this.created_user = created_user;
	}

	public void setLat_long(String lat_long) {
		this.lat_long = lat_long;
	}

	public district getDistrict_id() {
		return district_id;
	}

	public String getLat_long() {
		return lat_long;
	}

	public void setDistrict_id(district district_id) {
		this.district_id = district_id;
	}

}
