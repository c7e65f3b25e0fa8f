/*
 * ORMLite entity for the id_mgmt table that ties an id number, in plain and masked form, and an id
 * type to an individual and a required subcenter. It also carries transaction and sync bookkeeping
 * columns. The three time setters take a Date but store text in "yyyy-MM-dd HH:mm:ss", so the
 * matching getters return strings, not dates. When a row is read, its subcenter and individual
 * references are loaded automatically.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "id_mgmt")
public class id_mgmt {

	/**
	 * The FIELD_* constants are the column names used when building queries. Columns without an
	 * explicit columnName take the Java field name, so renaming a field also changes its column
	 * and breaks the constant.
	 */
	public static final String FIELD_ID_NUMBER_MASKED = "id_no_masked";
	@DatabaseField
	private String id_no_masked;

	@DatabaseField(canBeNull = false, id = true, unique = true)
	private String id;

	public static final String FIELD_ID_NUMBER = "id_no";
	@DatabaseField
	private String id_no;

	@DatabaseField
	private int id_type;

	public static final String FIELD_ID_TYPE = "id_type";
	public static final String FIELD_CREATED_TIME = "created_time";
	/**
	 * The subcenter reference is required. foreignAutoRefresh loads the referenced row whenever
	 * this one is read, and maxForeignAutoRefreshLevel 4 caps how many chained references are
	 * loaded in turn.
	 */
	@DatabaseField(columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4, canBeNull = false)
	private subcenter subcenter_id;

	public static final String FIELD_CPHM_ID = "individual_id";
	/**
	 * Unlike subcenter_id, this reference has no NOT NULL constraint, so an id record may exist
	 * without an individual. Loading it also pulls in the individual's own auto-refreshed family
	 * and subcenter, up to the level cap.
	 */
	@DatabaseField(columnName = "individual_id", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4)
	private individual individual_id;

	public static final String FIELD_IND_STATUS = "ind_state";
	/**
	 * defaultValue "0" applies at the column level. The Java int also starts at 0, so a new object
	 * and an unset column agree.
	 */
	@DatabaseField(defaultValue = "0")
	private int ind_state;

	@DatabaseField
	private String created_time;

	@DatabaseField
	private String txn_user_id;

	@DatabaseField
	private String txn_sub_center;

	@DatabaseField
	private String lat_long;

	/**
	 * txn_time is stored as text but declared NOT NULL, so setTxn_time must run before the row is
	 * created.
	 */
	@DatabaseField(canBeNull = false)
	private String txn_time;

	@DatabaseField(canBeNull = false)
	private int global_txn_num;

	@DatabaseField(canBeNull = false)
	private int indv_txn_num;

	@DatabaseField
	private String created_user;

	@DatabaseField
	private String sync_time;

	// UI formatter of created_time
	public void setCreated_time(Date created_time) {
		// A new SimpleDateFormat is built on each call because instances are not thread-safe.
		// Locale.ENGLISH keeps the digits ASCII whatever the device locale, and HH gives a 24-hour
		// clock in the default time zone, so 2 pm is written as 14.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		this.created_time = sdf.format(created_time);
	}

	// UI formatter of sync_time
	public void setSync_time(Date sync_time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		this.sync_time = sdf.format(sync_time);
	}

	// UI formatter of txn_time
	public void setTxn_time(Date txn_time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		this.txn_time = sdf.format(txn_time);
	}

	/**
	 * Returns the text written by setCreated_time. A caller needing a Date must parse it with the
	 * same "yyyy-MM-dd HH:mm:ss" pattern.
	 */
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

	public String getId_no() {
		return id_no;
	}

	public String getId_no_masked() {
		return id_no_masked;
	}

	public int getId_type() {
		return id_type;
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

	public void setCreated_user(String created_user) {
		this.created_user = created_user;
	}

	public void setGlobal_txn_num(int global_txn_num) {
		this.global_txn_num = global_txn_num;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setId_no(String id_no) {
		this.id_no = id_no;
	}

	public void setId_no_masked(String id_no_masked) {
		this.id_no_masked = id_no_masked;
	}

	public void setId_type(int id_type) {
		this.id_type = id_type;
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

	public void setSubcenter_id(subcenter subcenter_id) {
		this.subcenter_id = subcenter_id;
	}

	public void setTxn_sub_center(String txn_sub_center) {
		this.txn_sub_center = txn_sub_center;
	}

	public void setTxn_user_id(String txn_user_id) {
		this.txn_user_id = txn_user_id;
	}

}
