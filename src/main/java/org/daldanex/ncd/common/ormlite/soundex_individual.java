package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The Soundex index of individuals' names: one row per individual id, holding the encoded name
 * (SoundexIndexerImpl writes it with createOrUpdate).
 */
@DatabaseTable(tableName = "soundex_individual")
public class soundex_individual {

	@DatabaseField(id = true, canBeNull = false, columnName = "id")
	private String id;

	@DatabaseField(columnName = "name")
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
