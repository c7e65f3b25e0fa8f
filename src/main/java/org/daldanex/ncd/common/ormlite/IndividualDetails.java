/*
 * Value holder for one individual's details: ten strings and a birth date, all supplied at once
 * through the constructor and then readable or replaceable through getter/setter pairs. It has no
 * no-argument constructor, so every instance starts with all eleven values, and it has no ORMLite
 * annotations.
 */
package org.daldanex.ncd.common.ormlite;

import java.util.Date;

public class IndividualDetails {
	private String individual_cbac;
	private String ind_name;
	private String ind_adharid;
	private String ind_healthid;
	private String ind_gender;
	/**
	 * The birth date is a java.util.Date while the approximate age is a string; the two are stored
	 * independently and nothing here derives one from the other.
	 */
	private Date ind_dob;
	private String ind_approxage;
	private String ind_marital_status;
	private String ind_healthinsurance;
	private String ind_residence;
	private String ind_cphmid;
	
	
	/**
	 * Argument order matters: ten of the eleven parameters are Strings, so swapping two of them
	 * still compiles; ind_dob is the sixth argument and the only one of another type.
	 */
	public IndividualDetails(String individual_cbac, String ind_name,
			String ind_adharid, String ind_healthid, String ind_gender,
			Date ind_dob, String ind_approxage, String ind_marital_status,
			String ind_healthinsurance, String ind_residence, String ind_cphmid) {
		super();
		this.individual_cbac = individual_cbac;
		this.ind_name = ind_name;
		this.ind_adharid = ind_adharid;
		this.ind_healthid = ind_healthid;
		this.ind_gender = ind_gender;
		this.ind_dob = ind_dob;
		this.ind_approxage = ind_approxage;
		this.ind_marital_status = ind_marital_status;
		this.ind_healthinsurance = ind_healthinsurance;
		this.ind_residence = ind_residence;
		this.ind_cphmid = ind_cphmid;
	}
	public String getInd_adharid() {
		return ind_adharid;
	}
	public String getInd_approxage() {
		return ind_approxage;
	}
	public String getInd_cphmid() {
		return ind_cphmid;
	}
	/**
	 * Returns the same Date object held in the field, so a caller that mutates it changes this
	 * holder's value too.
	 */
	public Date getInd_dob() {
		return ind_dob;
	}
	public String getInd_gender() {
		return ind_gender;
	}
	public String getInd_healthid() {
		return ind_healthid;
	}
	public String getInd_healthinsurance() {
		return ind_healthinsurance;
	}
	public String getInd_marital_status() {
		return ind_marital_status;
	}
	public String getInd_name() {
		return ind_name;
	}
	public String getInd_residence() {
		return ind_residence;
	}
	public void setInd_adharid(String ind_adharid) {
		this.ind_adharid = ind_adharid;
	}
	public void setInd_approxage(String ind_approxage) {
		this.ind_approxage = ind_approxage;
	}
	public void setInd_cphmid(String ind_cphmid) {
		this.ind_cphmid = ind_cphmid;
	}
	/**
	 * Stores the reference passed in; a later change to that Date by the caller shows through
	 * getInd_dob.
	 */
	public void setInd_dob(Date ind_dob) {
		this.ind_dob = ind_dob;
	}
	public void setInd_gender(String ind_gender) {
		this.ind_gender = ind_gender;
	}
	public void setInd_healthid(String ind_healthid) {
		this.ind_healthid = ind_healthid;
	}
	public void setInd_healthinsurance(String ind_healthinsurance) {
		this.ind_healthinsurance = ind_healthinsurance;
	}
	public void setInd_marital_status(String ind_marital_status) {
		this.ind_marital_status = ind_marital_status;
	}
	public void setInd_name(String ind_name) {
		this.ind_name = ind_name;
	}
	public void setInd_residence(String ind_residence) {
		this.ind_residence = ind_residence;
	}
	

}
