/*
 * Maps the individual_txn_mgmt table, one row per text id, each tying an individual_id to two
 * transaction counters, a table number, a group type and a subcenter. setTxn_time and setSync_time
 * format Dates to yyyy-MM-dd HH:mm:ss text, and the other accessors plainly get and set.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "individual_txn_mgmt")
public class individual_txn_mgmt {

	@DatabaseField(canBeNull = false, unique = true, id = true)
	private String id;

	@DatabaseField
	private int table_id;

	@DatabaseField
	private String txn_user_id;

	@DatabaseField(canBeNull = false)
	private String individual_id;

	/**
	 * Primitive long, so a counter that was never set is saved as 0.
	 */
	@DatabaseField
	private long indv_txn_num;

	@DatabaseField
	private int group_type;
	
	/**
	 * NOT NULL, so setTxn_time has to run before the row is created.
	 */
	@DatabaseField(canBeNull = false)
	private String txn_time;

	@DatabaseField
	private String sync_time;

	/**
	 * Foreign key: only the subcenter's id goes into subcenter_id, and foreignAutoRefresh makes
	 * each query that loads this row also fetch that subcenter's other fields with a further
	 * lookup.
	 */
	@DatabaseField(canBeNull = false, columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true)
	private subcenter subcenter_id;

	@DatabaseField
	private long global_txn_num;

	/**
	 * Column-name strings for queries; FIELD_TABLE_NAME holds the name of the table_id column.
	 */
	public final static String FIELD_UID = "id";
	public final static String FIELD_TABLE_NAME = "table_id";
	public final static String FIELD_TXN_USER = "txn_user_id";
	public final static String FIELD_Individual = "individual_id";

	public void setSync_time(Date sync_time) {
		SimpleDateFormat date_format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		this.sync_time = date_format.format(sync_time);
	}

	/**
	 * Uses a fresh formatter per call and the JVM default time zone, so the same instant yields
	 * different text on machines set to different zones.
	 */
	public void setTxn_time(Date txn_time) {
		SimpleDateFormat date_format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		this.txn_time = date_format.format(txn_time);
	}

	
	public long getGlobal_txn_num() {
		return global_txn_num;
	}

	public int getGroup_type() {
		return group_type;
	}

	public String getId() {
		return id;
	}

	public String getIndividual_id() {
		return individual_id;
	}

	public long getIndv_txn_num() {
		return indv_txn_num;
	}

	public subcenter getSubcenter_id() {
		return subcenter_id;
	}

	public String getSync_time() {
		return sync_time;
	}

	public int getTable_id() {
		return table_id;
	}

	public String getTxn_time() {
		return txn_time;
	}

	public String getTxn_user_id() {
		return txn_user_id;
	}

	public void setGlobal_txn_num(long global_txn_num) {
		this.global_txn_num = global_txn_num;
	}

	public void setGroup_type(int group_type) {
		this.group_type = group_type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIndividual_id(String individual_id) {
		this.individual_id = individual_id;
	}

	public void setIndv_txn_num(long indv_txn_num) {
		this.indv_txn_num = indv_txn_num;
	}

	public void setSubcenter_id(subcenter subcenter_id) {
		this.subcenter_id = subcenter_id;
	}

	public void setTable_id(int table_id) {
		this.table_id = table_id;
	}

	public void setTxn_user_id(String txn_user_id) {
		this.txn_user_id = txn_user_id;
	}

}
