/*
 * Plain value holder for eight asha_ values: six strings and two int statuses, all set together by
 * the constructor, each readable and replaceable through a getter/setter pair. It has no
 * annotations and no no-argument constructor, so every instance starts with all eight values at
 * once; SubCenterProfModel2 groups lists of these under string keys.
 */
package org.daldanex.ncd.common.ormlite;

public class AshaDetails {
	private String asha_name;
	private String asha_id;
	private String asha_phone;
	private String asha_population;
	private String asha_village;
	/**
	 * Stored as a separate string next to asha_village; nothing here relates the two or checks one
	 * against the other.
	 */
	private String asha_village_other;
	/**
	 * Both status values are plain ints whose only source is the constructor argument or a setter,
	 * so an instance holds whatever number the caller passed.
	 */
	private int asha_ind_status;
	private int asha_approval_status;
	
	
	
	/**
	 * Copies each argument into its field unchanged, with no null or format checks; phone and
	 * population stay strings, so no numeric parsing happens here.
	 */
	public AshaDetails(String asha_name, String asha_id, String asha_phone,
			String asha_population, String asha_village,
			String asha_village_other, int asha_ind_status,
			int asha_approval_status) {
		super();
		this.asha_name = asha_name;
		this.asha_id = asha_id;
		this.asha_phone = asha_phone;
		this.asha_population = asha_population;
		this.asha_village = asha_village;
		this.asha_village_other = asha_village_other;
		this.asha_ind_status = asha_ind_status;
		this.asha_approval_status = asha_approval_status;
	}
	public int getAsha_approval_status() {
		return asha_approval_status;
	}
	public String getAsha_id() {
		return asha_id;
	}
	public int getAsha_ind_status() {
		return asha_ind_status;
	}
	public String getAsha_name() {
		return asha_name;
	}
	public String getAsha_phone() {
		return asha_phone;
	}
	public String getAsha_population() {
		return asha_population;
	}
	public String getAsha_village() {
		return asha_village;
	}
	public String getAsha_village_other() {
		return asha_village_other;
	}
	public void setAsha_approval_status(int asha_approval_status) {
		this.asha_approval_status = asha_approval_status;
	}
	public void setAsha_id(String asha_id) {
		this.asha_id = asha_id;
	}
	public void setAsha_ind_status(int asha_ind_status) {
		this.asha_ind_status = asha_ind_status;
	}
	public void setAsha_name(String asha_name) {
		this.asha_name = asha_name;
	}
	public void setAsha_phone(String asha_phone) {
		this.asha_phone = asha_phone;
	}
	public void setAsha_population(String asha_population) {
		this.asha_population = asha_population;
	}
	public void setAsha_village(String asha_village) {
		this.asha_village = asha_village;
	}
	public void setAsha_village_other(String asha_village_other) {
		this.asha_village_other = asha_village_other;
	}
	
}
