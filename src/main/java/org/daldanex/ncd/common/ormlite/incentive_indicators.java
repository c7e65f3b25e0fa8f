package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Incentive indicator rows pulled in full from the server, keyed by id (its sync_table_list
 * primary key). No code reads any other column.
 */
@DatabaseTable(tableName = "incentive_indicators")
public class incentive_indicators {

	@DatabaseField(id = true, canBeNull = false, columnName = "id")
	private int id;
}
