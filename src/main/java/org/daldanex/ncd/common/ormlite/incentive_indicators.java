package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Incentive indicator rows pulled in full from the server, keyed by id (its sync_table_list
 * primary key). Each names its program category (such as "NCD") and indicator code (such as
 * "NCD_HTN_SCREEN" or "NIKSHAY_TB_SCREEN"); value is the share of the target population, in
 * percent, that a screening indicator counts as its yearly population; a percentage at or above
 * first_threshold earns the full amount, one from second_threshold up to first_threshold the
 * partial amount.
 */
@DatabaseTable(tableName = "incentive_indicators")
public class incentive_indicators {

	@DatabaseField(id = true, canBeNull = false, columnName = "id")
	private int id;

	@DatabaseField(columnName = "category")
	private String category;

	@DatabaseField(columnName = "code")
	private String code;

	@DatabaseField(columnName = "value")
	private int value;

	@DatabaseField(columnName = "first_threshold")
	private String first_threshold;

	@DatabaseField(columnName = "second_threshold")
	private String second_threshold;

	public String category() {
		return category;
	}

	public String code() {
		return code;
	}

	public int value() {
		return value;
	}

	public String firstThreshold() {
		return first_threshold;
	}

	public String secondThreshold() {
		return second_threshold;
	}
}
