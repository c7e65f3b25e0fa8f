/*
 * Maps the medicine_general table, keyed by a caller-supplied int id and holding a medicine name,
 * the text shown in reports, and a state number.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "medicine_general")
public class medicine_general {

	@DatabaseField(canBeNull = false, unique = true, columnName = "id", id = true)
	private int id;

	@DatabaseField
	private String medicine_name;

	@DatabaseField
	private String report_display_text;

	/**
	 * A plain int, not a foreign field, so no state row is loaded with it and 0 is stored when
	 * unset.
	 */
	@DatabaseField
	private int state_id;

	public static final String FIELD_MEDID = "id";

	/**
	 * Static accessor that returns the id column name held in FIELD_MEDID.
	 */
	public static String getFieldMedid() {
		return FIELD_MEDID;
	}

	public int getId() {
		return id;
	}

	public String getMedicine_name() {
		return medicine_name;
	}

	public String getReport_display_text() {
		return report_display_text;
	}

	public int getState_id() {
		return state_id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMedicine_name(String medicine_name) {
		this.medicine_name = medicine_name;
	}

	public void setReport_display_text(String report_display_text) {
		this.report_display_text = report_display_text;
	}

	public void setState_id(int state_id) {
		this.state_id = state_id;
	}
}
