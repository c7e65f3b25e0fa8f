/*
 * Maps one row of the rule table through ORMLite, with each annotated field stored in a column of
 * the same name and every accessor passing values through unchanged. The constants name the
 * priority, rule_name, rule_group, rule_screen and status columns for building queries.
 * created_time and txn_time are Date fields stored by the library, and id is a caller-assigned
 * string key.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "rule")
public class rule {
    /**
     * Each constant equals the name of a field below, and so the column that field maps to.
     */
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_RULE_NAME = "rule_name";
    public static final String FIELD_RULE_GROUP = "rule_group";
    public static final String FIELD_RULE_SCREEN = "rule_screen";
    public static final String FIELD_STATUS = "status";

    @DatabaseField
    private Date created_time;
    @DatabaseField
    private String created_user;
    @DatabaseField
    private String display_rule_name;
    /**
     * String primary key assigned by the caller with setId; canBeNull false and unique also mark
     * the column NOT NULL and UNIQUE.
     */
    @DatabaseField(canBeNull = false, id = true, unique = true)
    private String id;
    /**
     * NOT NULL int column; an unset value is written as 0.
     */
    @DatabaseField(canBeNull = false)
    private int indv_txn_num;
    /**
     * Primitive boolean, so a new object holds false until setIsindividual is called.
     */
    @DatabaseField
    private boolean isindividual;
    @DatabaseField
    private String lat_long;
    /**
     * Primitive int, so priority reads 0 when never set.
     */
    @DatabaseField
    private int priority;
    @DatabaseField
    private String rule_condition;
    /**
     * rule_group, rule_name and rule_screen are NOT NULL, so each needs a value before a rule row
     * can be created.
     */
    @DatabaseField(canBeNull = false)
    private String rule_group;
    @DatabaseField(canBeNull = false)
    private String rule_name;
    @DatabaseField
    private String rule_note;
    @DatabaseField(canBeNull = false)
    private String rule_screen;
    /**
     * Primitive int, so status reads 0 when never set.
     */
    @DatabaseField
    private int status;
    @DatabaseField
    private String txn_sub_center;
    /**
     * NOT NULL Date column that setTxn_time must fill before the row is created.
     */
    @DatabaseField(canBeNull = false)
    private Date txn_time;
    @DatabaseField
    private String txn_user_id;
    @DatabaseField
    private String whichgender;

    public Date getCreated_time() {
        return created_time;
    }

    public String getCreated_user() {
        return created_user;
    }

    public String getDisplay_rule_name() {
        return display_rule_name;
    }

    public String getId() {
        return id;
    }

    public int getIndv_txn_num() {
        return indv_txn_num;
    }

    public String getLat_long() {
        return lat_long;
    }

    public int getPriority() {
        return priority;
    }

    public String getRule_condition() {
        return rule_condition;
    }

    public String getRule_group() {
        return rule_group;
    }

    public String getRule_name() {
        return rule_name;
    }

    public String getRule_note() {
        return rule_note;
    }

    public String getRule_screen() {
        return rule_screen;
    }

    public int getStatus() {
        return status;
    }

    public String getTxn_sub_center() {
        return txn_sub_center;
    }

    public Date getTxn_time() {
        return txn_time;
    }

    public String getTxn_user_id() {
        return txn_user_id;
    }

    public String getWhichgender() {
        return whichgender;
    }

    /**
     * Getter for isindividual; the "is" prefix of a boolean getter is added in front of the field
     * name as it stands.
     */
    public boolean isIsindividual() {
        return isindividual;
    }

    public void setCreated_time(Date created_time) {
        this.created_time = created_time;
    }

    public void setCreated_user(String created_user) {
        this.created_user = created_user;
    }

    public void setDisplay_rule_name(String display_rule_name) {
        this.display_rule_name = display_rule_name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndv_txn_num(int indv_txn_num) {
        this.indv_txn_num = indv_txn_num;
    }

    public void setIsindividual(boolean isindividual) {
        this.isindividual = isindividual;
    }

    public void setLat_long(String lat_long) {
        this.lat_long = lat_long;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRule_condition(String rule_condition) {
        this.rule_condition = rule_condition;
    }

    public void setRule_group(String rule_group) {
        this.rule_group = rule_group;
    }

    public void setRule_name(String rule_name) {
        this.rule_name = rule_name;
    }

    public void setRule_note(String rule_note) {
        this.rule_note = rule_note;
    }

    public void setRule_screen(String rule_screen) {
        this.rule_screen = rule_screen;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTxn_sub_center(String txn_sub_center) {
        this.txn_sub_center = txn_sub_center;
    }

    /**
     * Stores the Date object as given; the library handles its storage form.
     */
    public void setTxn_time(Date txn_time) {
        this.txn_time = txn_time;
    }

    public void setTxn_user_id(String txn_user_id) {
        this.txn_user_id = txn_user_id;
    }

    public void setWhichgender(String whichgender) {
        this.whichgender = whichgender;
    }
}
