/*
 * ORMLite entity for the individual table: names, birth date, gender, contact details, insurance
 * flags, a required subcenter and an optional family, plus transaction and sync bookkeeping. Dates
 * are stored as text. Birth and enrollment dates use "yyyy-MM-dd", created and transaction times
 * use "yyyy-MM-dd HH:mm:ss", and sync time uses the AppHelper format. getDate_of_birth reverses
 * the birth-date formatting, so its parse pattern must stay matched to the setter's pattern.
 * Reading a row auto-loads its family and subcenter.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.ErrorLogger;

import app.util.AppHelper;

@DatabaseTable(tableName = "individual")
public class individual {

	@DatabaseField(canBeNull = false, columnName = "id", id = true, unique = true)
	private String id;

	/**
	 * FIELD_CPHM_ID names this table's primary key "id". id_mgmt uses a constant with the same
	 * name for its individual_id foreign column, so the two must not be swapped between tables.
	 */
	public static final String FIELD_CPHM_ID = "id";
	public static final String FIELD_INDIVIDUAL_NAME = "name";
	public static final String FIELD_ID_NO = "id_no";

	@DatabaseField(canBeNull = false)
	private String name;

	public static final String FIELD_SURNAME = "surname";
	@DatabaseField
	private String surname;

	@DatabaseField
	private String father_name;

	@DatabaseField
	private String enrollment_date;

	/**
	 * date_of_birth is NOT NULL text, normally written by setDate_of_birth in "yyyy-MM-dd" form
	 * and read back as a Date by getDate_of_birth.
	 */
	@DatabaseField(canBeNull = false)
	private String date_of_birth;
	public static final String FIELD_DOB="date_of_birth";


	@DatabaseField
	private int approximate_age;

	@DatabaseField
	private boolean head;

	/**
	 * A Boolean wrapper, unlike the primitive head flag, so a missing value stays null instead of
	 * becoming false.
	 */
	@DatabaseField
	private Boolean health_insurance;

	public static final String FIELD_FAMILY_ID = "family_id";

	/**
	 * The family reference may be null. Refreshing goes up to 8 levels deep here, twice the cap
	 * id_mgmt uses for its individual reference.
	 */
	@DatabaseField(columnName = "family_id", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 8)
	private family family_id;

	@DatabaseField
	private String health_insurance_details;

	@DatabaseField
	private String email_id;

	@DatabaseField(canBeNull = false)
	private String gender_id;

	@DatabaseField
    private String health_id;

	public static final String FIELD_MOB_NUM = "mobile_number";

	@DatabaseField
	private String mobile_number;

	@DatabaseField
	private String marital_status;

	public static final String FIELD_SUBCENTER = "subcenter_id";

	/**
	 * Every individual must belong to a subcenter. With no maxForeignAutoRefreshLevel given,
	 * ORMLite's default depth applies to this reference.
	 */
	@DatabaseField(canBeNull = false, columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true)
	private subcenter subcenter_id;

	@DatabaseField
	private String created_time;

	public static final String FIELD_IND_STATUS = "ind_state";
	@DatabaseField(defaultValue = "0")
	private int ind_state;

	@DatabaseField
	private String lat_long;

	public static final String FIELD_TXN_USER = "txn_user_id";
	@DatabaseField
	private String txn_user_id;

	@DatabaseField(canBeNull = false)
	private int indv_txn_num;

	@DatabaseField
	private String txn_sub_center;

	public static final String FIELD_TXN_TIME = "txn_time";
	@DatabaseField(canBeNull = false)
	private String txn_time;

	@DatabaseField
    private String created_user;

	@DatabaseField(canBeNull = false)
	private int global_txn_num;

	@DatabaseField
	private String sync_time;

	@DatabaseField
	private String additional_details;

	@DatabaseField
	private boolean temp_user;


	/**
	 * Parses the stored "yyyy-MM-dd" text into a Date at local midnight of that day.
	 * DateFormat.parse reads only a leading match, so a value such as "yyyy-MM-dd HH:mm:ss" text
	 * still parses, but its time part is dropped. SimpleDateFormat is lenient by default, so month
	 * 13 rolls over into the following year.
	 */
	public Date getDate_of_birth() {
		// UI formatter of date_of_birth
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
		// date starts null so that the failure path returns null. Callers must handle a null
		// result.
		Date date = null;
		try {
			date = sdf.parse(this.date_of_birth);
		} catch (ParseException e) {
			// On a ParseException the error is passed to ErrorLogger.ErrorReport as a fresh
			// ParseException with the same message and offset, and the method then falls through
			// to return null.
			new ErrorLogger.ErrorReport(
					"Parse Exception",
					new ParseException(e.getMessage(), e.getErrorOffset()));
		}
		return date;
	}

	// UI formatter of created_time
	public void setCreated_time(Date created_time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		this.created_time = sdf.format(created_time);
	}

	// UI formatter of date_of_birth
	public void setDate_of_birth(Date date_of_birth) {

		// Only the day is kept. Any time of day in the argument is lost, so reading it back
		// through getDate_of_birth yields local midnight.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
		this.date_of_birth = sdf.format(date_of_birth);
	}

	// enrollment_date is stored as string 'yyyy-MM-dd'
	public void setEnrollment_date(Date enrollment_date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.ENGLISH);
		this.enrollment_date = sdf.format(enrollment_date);
	}

	// UI formatter of txn_time
	public void setTxn_time(Date txn_time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		this.txn_time = sdf.format(txn_time);
	}

	public String getAdditional_details() {
		return additional_details;
	}

	public int getApproximate_age() {
		return approximate_age;
	}

	// The created date in individual is set to string in the format
	// 'yyyy-MM-dd HH:mm:ss'
	public String getCreated_time() {
		return created_time;
	}

	public String getCreated_user() {return created_user;}

	public String getEmail_id() {
		return email_id;
	}

	public String getEnrollment_date() {
		return enrollment_date;
	}

	public family getFamily_id() {
		return family_id;
	}

	public String getFather_name() {
		return father_name;
	}

	public String getGender_id() {
		return gender_id;
	}

	public int getGlobal_txn_num() {
		return global_txn_num;
	}

	public String getHealth_id() {
		return health_id;
	}

	/**
	 * The result may be null. Assigning it to a boolean would auto-unbox and throw a
	 * NullPointerException.
	 */
	public Boolean getHealth_insurance() {
		return health_insurance;
	}

	public String getHealth_insurance_details() {
		return health_insurance_details;
	}

	public String getId() {
		return id;
	}

	public int getInd_state() {
		return ind_state;
	}

	public int getIndv_txn_num() {
		return indv_txn_num;
	}

	public String getLat_long() {
		return lat_long;
	}

	public String getMarital_status() {
		return marital_status;
	}

	public String getMobile_number() {
		return mobile_number;
	}

	public String getName() {
		return name;
	}

	public subcenter getSubcenter_id() {
		return subcenter_id;
	}

	public String getSurname() {
		return surname;
	}

	public String getSync_time() {
		return sync_time;
	}

	public String getTxn_sub_center() {
		return txn_sub_center;
	}

	// stored as string 'yyyy-MM-dd HH:mm:ss'
	public String getTxn_time() {
		return txn_time;
	}

	public String getTxn_user_id() {
		return txn_user_id;
	}

	public boolean isHead() {
		return head;
	}

	public boolean isTemp_user() {
		return temp_user;
	}

	public void setAdditional_details(String additional_details) {
		this.additional_details = additional_details;
	}

	public void setApproximate_age(int approximate_age) {
		this.approximate_age = approximate_age;
	}

	public void setCreated_user(String created_user) {
		this.created_user = created_user;
	}

	public void setEmail_id(String email_id) {
		this.email_id = email_id;
	}

	public void setFamily_id(family family_id) {
		this.family_id = family_id;
	}

	public void setFather_name(String father_name) {
		this.father_name = father_name;
	}

	public void setGender_id(String gender_id) {
		this.gender_id = gender_id;
	}

	public void setGlobal_txn_num(int global_txn_num) {
		this.global_txn_num = global_txn_num;
	}

	public void setHead(boolean head) {
		this.head = head;
	}

	public void setHealth_id(String health_id) {
		this.health_id = health_id;
	}

	public void setHealth_insurance(Boolean health_insurance) {
		this.health_insurance = health_insurance;
	}

	public void setHealth_insurance_details(String health_insurance_details) {
		this.health_insurance_details = health_insurance_details;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setInd_state(int ind_state) {
		this.ind_state = ind_state;
	}

	public void setIndv_txn_num(int indv_txn_num) {
		this.indv_txn_num = indv_txn_num;
	}

	public void setLat_long(String lat_long) {
		this.lat_long = lat_long;
	}

	public void setMarital_status(String marital_status) {
		this.marital_status = marital_status;
	}

	public void setMobile_number(String mobile_number) {
		this.mobile_number = mobile_number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubcenter_id(subcenter subcenter_id) {
		this.subcenter_id = subcenter_id;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public void setSync_time(Date sync_time) {
		// Unlike the other date setters, this one takes its formatter from
		// AppHelper.newDateTimeFormat(), so sync_time's text layout follows that helper rather
		// than a pattern written in this class.
		this.sync_time = AppHelper.newDateTimeFormat().format(sync_time);
	}

	public void setTemp_user(boolean temp_user) {
		this.temp_user = temp_user;
	}

	public void setTxn_sub_center(String txn_sub_center) {
		this.txn_sub_center = txn_sub_center;
	}

	public void setTxn_user_id(String txn_user_id) {
		this.txn_user_id = txn_user_id;
	}

}
