/*
 * ORMLite table definition for change_marker rows, keyed by an int change_id; table_name,
 * primary_key_value and ps_id together form a unique combination, and most columns declare
 * defaults.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.Date;

@DatabaseTable(tableName = "change_marker")
public class change_marker {

	
	
	public static final String TABLE_NAME = "change_marker";


	public static final String CHANGE_ID = "change_id";

	/**
	 * An int primary key that is assigned, not generated, so each marker needs its own change_id
	 * before it is saved.
	 */
	@DatabaseField(columnName = CHANGE_ID, id = true, canBeNull = false)
	private int changeID;

	/**
	 * Stored with the yyyy-MM-dd HH:mm:ss format, and the column definition fills in the current
	 * timestamp when an insert leaves it out.
	 */
	@DatabaseField(columnName = "change_time_stamp", format = "yyyy-MM-dd HH:mm:ss", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
	private Date changeTimestamp;

	@DatabaseField(columnName = "order", defaultValue = "0")
	private int order;

	/**
	 * ps_id, primary_key_value and table_name carry uniqueCombo, so no two rows may share all
	 * three values; each of these columns also declares a default value.
	 */
	@DatabaseField(columnName = "ps_id", uniqueCombo = true, defaultValue = "")
	private String psID;

	@DatabaseField(columnName = "primary_key_column_name", defaultValue = "SAFE_PARCELABLE_NULL_STRING")
	private String primaryKeyColumnName;

	@DatabaseField(columnName = "primary_key_value", uniqueCombo = true, defaultValue = "SAFE_PARCELABLE_NULL_STRING")
	private String primaryKeyValue;

	/**
	 * Defaults to false in the table definition.
	 */
	@DatabaseField(columnName = "synced_status", defaultValue = "false")
	private boolean syncedStatus;

	@DatabaseField(columnName = "table_name", uniqueCombo = true, defaultValue = "SAFE_PARCELABLE_NULL_STRING")
	private String tableName;
}
