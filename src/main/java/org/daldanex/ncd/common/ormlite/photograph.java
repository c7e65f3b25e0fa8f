/*
 * Maps the photograph table, one image per row with its bytes, an int type and a photo_number,
 * linked by foreign fields to an individual, a screening and a subcenter. Timestamps are text:
 * setCreated_time, setSync_time and setTxn_time each format a Date as yyyy-MM-dd HH:mm:ss. equals
 * compares instances while hashCode follows id, so id has to be set before an instance goes into a
 * hash-based collection.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "photograph")
public class photograph {

	@DatabaseField(id = true)
	private String id;

	@DatabaseField(canBeNull = false)
	private int type;

	/**
	 * DataType.BYTE_ARRAY makes ORMLite write the array as raw bytes in one column rather than as
	 * a serialized Java object.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] photo;

	/**
	 * Auto-refresh here may follow up to four nested levels of the individual's own foreign
	 * fields, so one photograph load can run several lookups.
	 */
	@DatabaseField(columnName = "individual_id", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=4)
	private individual individual_id;

	@DatabaseField(columnName = "screening_id", foreign = true, foreignAutoRefresh = true)
	private screening screening_id;

	/**
	 * NOT NULL, so setSubcenter_id must be called before the photograph is saved.
	 */
	@DatabaseField(canBeNull = false, columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true)
	private subcenter subcenter_id;

	@DatabaseField
	private int photo_number;

	@DatabaseField
	private String created_time;

	/**
	 * The table default is 0, and an unsaved object also starts at 0 because the field is an int.
	 */
	@DatabaseField(defaultValue = "0")
	private int ind_state;

	public static final String FIELD_TYPE = "type";
	public static final String FIELD_PHOTO = "photo";
	public static final String FIELD_CPHM_ID = "individual_id";
	public static final String FIELD_SCREENING_ID = "screening_id";
	public static final String FIELD_IND_STATUS = "ind_state";

	@DatabaseField
	private String created_user;

	// Syncable Fields
	@DatabaseField
	private String sync_time;

	@DatabaseField(canBeNull = false)
	private String txn_time;

	@DatabaseField
	private String txn_user_id;

	@DatabaseField(canBeNull = false)
	private int indv_txn_num;

	@DatabaseField
	private String lat_long;

	@DatabaseField
	private String txn_sub_center;

	@DatabaseField(canBeNull = false)
	private int global_txn_num;

	public void setCreated_time(Date created_time) {
		SimpleDateFormat date_format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		this.created_time = date_format.format(created_time);
	}

	public void setSync_time(Date sync_time) {
		SimpleDateFormat date_format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		this.sync_time = date_format.format(sync_time);
	}

	public void setTxn_time(Date txn_time) {
		SimpleDateFormat date_format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		this.txn_time = date_format.format(txn_time);
	}

	/**
	 * Delegates to Object.equals, so two photographs with the same id are still unequal unless
	 * they are the same object.
	 */
	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	public String getCreated_time() {
		return created_time;
	}

	public String getCreated_user() {
		return created_user;
	}

	public int getGlobal_txn_num() {
		return global_txn_num;
	}

	public String getId() {
		return id;
	}

	public int getInd_state() {
		return ind_state;
	}

	public individual getIndividual_id() {
		return individual_id;
	}

	public int getIndv_txn_num() {
		return indv_txn_num;
	}

	public String getLat_long() {
		return lat_long;
	}

	/**
	 * Returns the held array itself, so changes the caller makes to it alter what this object will
	 * save.
	 */
	public byte[] getPhoto() {
		return photo;
	}

	public int getPhoto_number() {
		return photo_number;
	}

	public screening getScreening_id() {
		return screening_id;
	}

	public subcenter getSubcenter_id() {
		return subcenter_id;
	}

	public String getSync_time() {
		return sync_time;
	}

	public String getTxn_sub_center() {
		return txn_sub_center;
	}

	public String getTxn_time() {
		return txn_time;
	}

	public String getTxn_user_id() {
		return txn_user_id;
	}

	public int getType() {
		return type;
	}

	/**
	 * Requires id to be set, since it calls hashCode on getId(); changing id while the object sits
	 * in a hash-based collection leaves it filed under its old hash.
	 */
	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	public void setCreated_user(String created_user) {
		this.created_user = created_user;
	}

	public void setGlobal_txn_num(int global_txn_num) {
		this.global_txn_num = global_txn_num;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setInd_state(int ind_state) {
		this.ind_state = ind_state;
	}

	public void setIndividual_id(individual individual_id) {
		this.individual_id = individual_id;
	}

	public void setIndv_txn_num(int indv_txn_num) {
		this.indv_txn_num = indv_txn_num;
	}

	public void setLat_long(String lat_long) {
		this.lat_long = lat_long;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public void setPhoto_number(int photo_number) {
		this.photo_number = photo_number;
	}

	public void setScreening_id(screening screening_id) {
		this.screening_id = screening_id;
	}

	public void setSubcenter_id(subcenter subcenter_id) {
		this.subcenter_id = subcenter_id;
	}

	public void setTxn_sub_center(String txn_sub_center) {
		this.txn_sub_center = txn_sub_center;
	}

	public void setTxn_user_id(String txn_user_id) {
		this.txn_user_id = txn_user_id;
	}

	public void setType(int type) {
		this.type = type;
	}

}
