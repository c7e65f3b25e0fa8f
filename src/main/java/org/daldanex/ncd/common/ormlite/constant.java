/*
 * ORMLite entity for the constant table: string-keyed rows carrying a category, a type and a value
 * plus creation and transaction metadata, each field exposed through a getter and a setter.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "constant")
public class constant {

	/**
	 * Query constant naming the type column, which is the column name ORMLite derives from the
	 * type field below.
	 */
	public static final String Field_type = "type";
	
	@DatabaseField
	private String category;

	@DatabaseField
	private Date created_time;

	@DatabaseField
	private String created_user;

	/**
	 * String primary key set by the caller; ORMLite does not generate it.
	 */
	@DatabaseField(id = true, canBeNull = false, unique = true, columnName = "id")
	private String id;

	/**
	 * Declared NOT NULL; as a primitive int it always holds a value, 0 if never set, so an insert
	 * cannot leave it null.
	 */
	@DatabaseField(canBeNull = false)
	private int indv_txn_num;
	@DatabaseField
	private Date txn_time;
	@DatabaseField
	private String txn_user_id;
	@DatabaseField
	private String type;
	/**
	 * Free-form string; any typing by category or type is left to the code that reads it.
	 */
	@DatabaseField
	private String value;

	public String getCategory() {
		return category;
	}

	public Date getCreated_time() {
		return created_time;
	}

	public String getCreated_user() {
		return created_user;
	}

	public String getId() {
		return id;
	}

	public int getIndv_txn_num() {
		return indv_txn_num;
	}

	public Date getTxn_time() {
		return txn_time;
	}

	public String getTxn_user_id() {
		return txn_user_id;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}

	public void setCreated_user(String created_user) {
		this.created_user = created_user;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIndv_txn_num(int indv_txn_num) {
		this.indv_txn_num = indv_txn_num;
	}

	public void setTxn_time(Date txn_time) {
		this.txn_time = txn_time;
	}

	public void setTxn_user_id(String txn_user_id) {
		this.txn_user_id = txn_user_id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
