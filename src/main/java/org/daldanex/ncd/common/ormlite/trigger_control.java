package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The switch of the change_marker triggers: they fire only while a row holds is_enabled 'true'.
 * TriggerOperations inserts the row with is_enabled alone, so the id is generated.
 */
@DatabaseTable(tableName = "trigger_control")
public class trigger_control {

	@DatabaseField(generatedId = true, columnName = "id")
	private int id;

	@DatabaseField(columnName = "is_enabled")
	private String is_enabled;
}
