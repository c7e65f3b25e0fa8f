/*
 * Flat holder for one village entry with its asha_ contact fields and a population string; all six
 * values come in through the constructor, and each has a getter and a setter.
 */
package org.daldanex.ncd.common.ormlite;

public class SubCenterProfModel {
private String vill_name;
private String asha_name;
private String asha_id;
private String asha_phone;
private String population;
/**
 * Boolean flag kept beside vill_name; its getter uses the isX form rather than getX, which matters
 * to tools that find bean properties by accessor name.
 */
private boolean vill_name_other;

/**
 * Stores each argument unchanged; population stays a string, so no numeric check happens here, and
 * null strings are accepted.
 */
public SubCenterProfModel(String vill_name, String asha_name,
		String asha_id, String asha_phone, String population,
		boolean vill_name_other) {
	super();
	this.vill_name = vill_name;
	this.asha_name = asha_name;
	this.asha_id = asha_id;
	this.asha_phone = asha_phone;
	this.population = population;
	this.vill_name_other = vill_name_other;
}

public String getAsha_id() {
	return asha_id;
}

public String getAsha_name() {
	return asha_name;
}

public String getAsha_phone() {
	return asha_phone;
}

public String getPopulation() {
	return population;
}

public String getVill_name() {
	return vill_name;
}

public boolean isVill_name_other() {
	return vill_name_other;
}

public void setAsha_id(String asha_id) {
	this.asha_id = asha_id;
}

public void setAsha_name(String asha_name) {
	this.asha_name = asha_name;
}

public void setAsha_phone(String asha_phone) {
	this.asha_phone = asha_phone;
}

public void setPopulation(String population) {
	this.population = population;
}

public void setVill_name(String vill_name) {
	this.vill_name = vill_name;
}

public void setVill_name_other(boolean vill_name_other) {
	this.vill_name_other = vill_name_other;
}

				
}
