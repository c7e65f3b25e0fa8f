/*
 * Maps rows of the individual table to a plain object that ORMLite fills and saves through its
 * annotated fields, one column per field. Dates and times are held as text: setDate_of_birth,
 * setCreated_time, setSync_time and setTxn_time take a Date and format it, and getDate_of_birth
 * parses the day text back into a Date. ORMLite reads and writes the fields directly, so values
 * loaded from the table skip these setters and come back exactly as stored.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.ErrorLogger;

@DatabaseTable(tableName = "individual")
public class individual_lite {

	/**
	 * Text primary key with no generatedId, so the caller supplies it through setId before the
	 * object is saved.
	 */
	@DatabaseField(canBeNull = false, unique = true, id = true, columnName = "id")
	private String id;

	@DatabaseField
	private String family_id;

	@DatabaseField(canBeNull = false)
	private String name;

	@DatabaseField
	private String surname;

	@DatabaseField(canBeNull = false)
	private String date_of_birth;

	@DatabaseField
	private String email_id;

	@DatabaseField(canBeNull = false)
	private String gender_id;

	@DatabaseField
	private String marital_status;

	@DatabaseField
	private String txn_user_id;

	@DatabaseField
	private String created_time;

	@DatabaseField
	private String created_user;

	/**
	 * Primitive int, so an age that was never set is saved as 0 rather than NULL.
	 */
	@DatabaseField
	private int approximate_age;

	@DatabaseField
	private String mobile_number;

	/**
	 * defaultValue only shapes the column when ORMLite creates the table; a new object already
	 * holds 0 in Java because the field is an int.
	 */
	@DatabaseField(defaultValue = "0")
	private int ind_state;

	/**
	 * Column-name strings for queries; ORMLite names each unannotated column after its field, so a
	 * renamed field and its constant have to change together.
	 */
	public static final String FIELD_TXN_USER = "txn_user_id";
	public static final String FIELD_FAMILY_ID = "family_id";
	public static final String FIELD_CPHM_ID = "id";
	public static final String FIELD_ID_NO = "id_no";
	public static final String FIELD_INDIVIDUAL_NAME = "name";
	public static final String FIELD_SURNAME = "surname";
	public static final String FIELD_DOB = "date_of_birth";
	public static final String FIELD_SUBCENTER = "txn_sub_center";
	public static final String FIELD_IND_STATUS = "ind_state";
	public static final String FIELD_MOB_NUM = "mobile_number";

	/**
	 * Parses the stored yyyy-MM-dd text into a Date at midnight in the JVM default time zone.
	 * SimpleDateFormat is lenient by default, so month 13 rolls into the next year instead of
	 * failing, and parse(String) ignores text after the date. Only ParseException is caught: it
	 * builds an ErrorLogger.ErrorReport with the same message and offset and returns null, so
	 * callers must handle a null Date.
	 */
	public Date getDate_of_birth() {
		// A new formatter on each call, because SimpleDateFormat keeps mutable state while parsing
		// and one instance shared between threads can give wrong results.
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd",
				Locale.ENGLISH);
		Date date = null;
		try {
			date = date_format.parse(date_of_birth);
		} catch (ParseException e) {
			new ErrorLogger.ErrorReport("Parse Exception", new ParseException(
					e.getMessage(), e.getErrorOffset()));
		}
		return date;
	}

	/**
	 * Formats the Date as yyyy-MM-dd HH:mm:ss on a 24-hour clock in the JVM default zone, so half
	 * past two in the afternoon shows as 14:30:00; getCreated_time returns this text, not a Date.
	 */
	public void setCreated_time(Date created_time) {
		SimpleDateFormat date_format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		this.created_time = date_format.format(created_time);
	}

	/**
	 * Keeps only the day: the time of the given Date is dropped by the yyyy-MM-dd pattern, so a
	 * round trip through getDate_of_birth gives midnight of that day.
	 */
	public void setDate_of_birth(Date date) {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd",
				Locale.ENGLISH);
		this.date_of_birth = date_format.format(date);
	}

	// Syncable Fields
	@DatabaseField
	private String sync_time;

	/**
	 * Declared NOT NULL when ORMLite creates the table, so an insert made without calling
	 * setTxn_time is rejected by the database.
	 */
	@DatabaseField(canBeNull = false)
	private String txn_time;

	@DatabaseField
	private String health_id;

	/**
	 * Boxed Boolean, so the column can hold NULL apart from false; temp_user and head are
	 * primitive and start as false.
	 */
	@DatabaseField
	private Boolean health_insurance;

	@DatabaseField
	private String health_insurance_details;

	@DatabaseField
	private String father_name;

	@DatabaseField
	private boolean temp_user;

	@DatabaseField
	private boolean head;

	@DatabaseField
	private String additional_details;

	@DatabaseField
	private String lat_long;


	public String getAdditional_details() {
		return additional_details;
	}



	public int getApproximate_age() {
		return approximate_age;
	}

	public String getCreated_time() {
		return created_time;
	}

	public String getCreated_user() {
		return created_user;
	}

	public String getEmail_id() {
		return email_id;
	}

	public String getFamily_id() {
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

	public String getSurname() {
		return surname;
	}

	public String getSync_time() {
		return sync_time;
	}

	public String getTxn_sub_center() {
		return txn_sub_center;
	}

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

	public void setFamily_id(String family_id) {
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

	public void setSurname(String surname) {
		this.surname = surname;
	}

	/**
	 * sync_time has no declared default and stays null until this formats a Date into it.
	 */
	public void setSync_time(Date sync_time) {
		SimpleDateFormat date_format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		this.sync_time = date_format.format(sync_time);
	}

	public void setTemp_user(boolean temp_user) {
		this.temp_user = temp_user;
	}

	public void setTxn_sub_center(String txn_sub_center) {
		this.txn_sub_center = txn_sub_center;
	}

	public void setTxn_time(Date txn_time) {
		SimpleDateFormat date_format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		this.txn_time = date_format.format(txn_time);
	}

	public void setTxn_user_id(String txn_user_id) {
		this.txn_user_id = txn_user_id;
	}

	@DatabaseField
	private String txn_sub_center;

	@DatabaseField(canBeNull = false)
	private int indv_txn_num;

	@DatabaseField(canBeNull = false)
	private int global_txn_num;
}
