package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Code lookup rows pulled in full from the server. AppHelper.loadCodeTables reads id and name by
 * type ('Table', 'ID', 'Disease', 'HelpSupport', 'ExtIDTypes') and reads settings such as
 * rescreenDuration as the id of the row with that name.
 */
@DatabaseTable(tableName = "db_codes")
public class db_codes {

	@DatabaseField(id = true, canBeNull = false, columnName = "id")
	private int id;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "type")
	private String type;
}
