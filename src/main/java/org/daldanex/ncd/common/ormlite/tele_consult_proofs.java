/*
 * Maps tele_consult_proofs, where each row is a document keyed by a string id and tied to an
 * individual and a required subcenter. A row holds the file name, type and content, linked
 * encounter ids and an individual transaction number. Creation and upload times come in as Date
 * objects but are stored as formatted text, so the setters take a Date while the getters return a
 * String.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "tele_consult_proofs")
public class tele_consult_proofs {
    /**
     * Column names for filtering: FIELD_CPHM_ID matches the individual_id foreign column, and
     * FIELD_DOCUMENT_ID matches the id primary key, which takes its column name from the field
     * name.
     */
    public static final String FIELD_CPHM_ID = "individual_id";
    public static final String FIELD_DOCUMENT_ID = "id";

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String created_user;

    /**
     * When no value is supplied, the column default is the fixed literal shown rather than SQL
     * NULL.
     */
    @DatabaseField(defaultValue = "SAFE_PARCELABLE_NULL_STRING")
    private String encounter_ids;

    @DatabaseField
    private String file_content;

    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    /**
     * Only the individual's id is stored; reads auto-load the individual object up to four nested
     * levels of foreign refresh.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "individual_id", maxForeignAutoRefreshLevel = 4)
    private individual individual_id;

    @DatabaseField(canBeNull = false)
    private String file_name;

    @DatabaseField
    private String file_type;

    // subcenter_id foreign key
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "subcenter_id", canBeNull = false)
    private subcenter subcenter_id;



    @DatabaseField
    private String txn_user_id;

    @DatabaseField
    private String created_time;

    @DatabaseField
    private String upload_time;



    /**
     * Formats with the pattern yyyy-MM-dd HH:mm:ss, which uses a 24-hour clock and zero-padded
     * fixed widths, in the JVM's default time zone, so stored values sort as text in time order. A
     * new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads. A null Date is not checked and goes straight to format; setUploadTime below follows
     * the same steps.
     */
    public void setCreated_time(Date inputCreateDate) {

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        created_time = s.format(inputCreateDate);
    }

    public void setUploadTime(Date inputUploadDate) {

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        upload_time = s.format(inputUploadDate);
    }
    public String getCreated_time() {
        return created_time;
    }

    public String getCreated_user() {
        return created_user;
    }

    public String getEncounter_ids() {
        return encounter_ids;
    }

    public String getFile_content() {
        return file_content;
    }

    public String getFile_name() {
        return file_name;
    }

    public String getFile_type() {
        return file_type;
    }

    public String getId() {
        return id;
    }

    public individual getIndividual_id() {
        return individual_id;
    }

    public int getIndv_txn_num() {
        return indv_txn_num;
    }

    public subcenter getSubcenter_id() {
        return subcenter_id;
    }

    public String getTxn_user_id() {
        return txn_user_id;
    }

    public String getUploadTime() {
        return upload_time;
    }

    public void setCreated_user(String created_user) {
        this.created_user = created_user;
    }

    public void setEncounter_ids(String encounter_ids) {
        this.encounter_ids = encounter_ids;
    }

    public void setFile_content(String file_content) {
        this.file_content = file_content;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndividual_id(individual individual_id) {
        this.individual_id = individual_id;
    }

    public void setIndv_txn_num(int indv_txn_num) {
        this.indv_txn_num = indv_txn_num;
    }

    public void setSubcenter_id(subcenter subcenter_id) {
        this.subcenter_id = subcenter_id;
    }

    public void setTxn_user_id(String txn_user_id) {
        this.txn_user_id = txn_user_id;
    }



}
