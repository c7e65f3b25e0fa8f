/*
 * ORMLite entity for the content_page table: string-keyed rows with descriptive text fields, a
 * screen number and a link to a state row, each field paired with a getter and a setter.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "content_page")
public class content_page {

	/**
	 * Query constant equal to the id column name.
	 */
	public static final String IEC_ID = "id";

	@DatabaseField
	private String category;

	/**
	 * The column takes the name desc from the field; desc is also an SQL keyword, so hand-written
	 * queries against it may need quoting.
	 */
	@DatabaseField
	private String desc;
	@DatabaseField
	private String disease;
	@DatabaseField
	private String ext_data;
	@DatabaseField
	private String file_type;

	@DatabaseField(id = true, canBeNull = false, unique = true, columnName = "id")
	private String id;

	@DatabaseField
	private String lang;
	@DatabaseField
	private String name;
	/**
	 * Primitive int, so an unset screen number is stored as 0.
	 */
	@DatabaseField
	private int screen_num;
	/**
	 * Only the state's id is stored; foreignAutoRefresh makes each load of a content_page also
	 * query the state row, and the column may be null because canBeNull is not set.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "state_id")
	private state state_id;
	@DatabaseField
	private String status;

	public String getCategory() {
		return category;
	}

	public String getDesc() {
		return desc;
	}

	public String getDisease() {
		return disease;
	}

	public String getExt_data() {
		return ext_data;
	}

	public String getFile_type() {
		return file_type;
	}

	public String getId() {
		return id;
	}

	public String getLang() {
		return lang;
	}

	public String getName() {
		return name;
	}

	public int getScreen_num() {
		return screen_num;
	}

	public state getState_id() {
		return state_id;
	}

	public String getStatus() {
		return status;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDisease(String disease) {
		this.disease = disease;
	}

	public void setExt_data(String ext_data) {
		this.ext_data = ext_data;
	}

	public void setFile_type(String file_type) {
		this.file_type = file_type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScreen_num(int screen_num) {
		this.screen_num = screen_num;
	}

	public void setState_id(state state_id) {
		this.state_id = state_id;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
