/*
 * Mutable holder for three strings, anm_contact, anm_id and anm_name, filled through setters after
 * no-argument construction; it has no ORMLite annotations, so nothing here maps it to a table.
 */
package org.daldanex.ncd.common.ormlite;

public class ANMDetails {
	private String anm_contact;
	private String anm_id;
	private String anm_name;
	public ANMDetails() {
		super();
	}
	public String getAnm_contact() {
		return anm_contact;
	}
	public String getAnm_id() {
		return anm_id;
	}
	public String getAnm_name() {
		return anm_name;
	}
	public void setAnm_contact(String anm_contact) {
		this.anm_contact = anm_contact;
	}
	public void setAnm_id(String anm_id) {
		this.anm_id = anm_id;
	}
	public void setAnm_name(String anm_name) {
		this.anm_name = anm_name;
	}

	
}
