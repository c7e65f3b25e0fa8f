/*
 * ORMLite entity for the autofill_data table, holding a string id, a family id, an individual id
 * and a name.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "autofill_data")
public class autofill_data {

	/**
	 * Column-name constants for building queries; the annotations below use them, so a column
	 * rename changes in one place.
	 */
	public static final String FIELD_IND_ID = "individual_id";
	public static final String FIELD_FAMILY_ID = "family_id";
	public static final String FIELD_NAME = "name";

	  /**
	   * The string id is the primary key and is not generated, so it must be set before create.
	   */
	  @DatabaseField(id = true, canBeNull = false, unique = true, columnName = "id")
	private String id;



	@DatabaseField(columnName = FIELD_FAMILY_ID)
	private String familyId;

	/**
	 * individual_id and name together form a unique combination, so inserting a second row with
	 * the same pair fails; the same name may still repeat across different individuals.
	 */
	@DatabaseField(uniqueCombo = true, columnName = FIELD_IND_ID)
	private String individual_id;

	@DatabaseField(uniqueCombo = true, canBeNull = false, columnName = FIELD_NAME)
	private String name;

	public String getFamilyId() {
		return familyId;
	}

	public String getId() {
		return id;
	}

	public String getIndividual_id() {
		return individual_id;
	}

	public String getName() {
		return name;
	}

	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIndividual_id(String individual_id) {
		this.individual_id = individual_id;
	}

	public void setName(String name) {
		this.name = name;
	}

}
