package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Individuals changed since the last upload, one row per individual id (AppHelper marks them,
 * SyncManager deletes each row once its individual is in the upload).
 */
@DatabaseTable(tableName = "updated_individual_sync")
public class updated_individual_sync {

	@DatabaseField(id = true, canBeNull = false, columnName = "id")
	private String id;

	public void setId(String id) {
		this.id = id;
	}
}
