/*
 * ORMLite entity for the incentive_configure_details table. Keyed by an int id, each row holds
 * maximum amounts and maximum people counts under three column prefixes, an indicator count and a
 * cutoff day. Only the id has accessors, so ORMLite reads and writes the other columns directly.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "incentive_configure_details")
public class incentive_configure_details {

    /**
     * The Java field is stateId but the column is "id", which FIELD_STATEID names. Queries must
     * use the column name, not the field name.
     */
    @DatabaseField(canBeNull = false, columnName = "id", id = true, unique = true)
    private int stateId;

    public static final String FIELD_STATEID = "id";

    @DatabaseField(columnName = "mlhp_max_amount")
    private double mlhp_max_amount;

    @DatabaseField(columnName = "asha_max_amount")
    private double asha_max_amount;

    @DatabaseField(columnName = "anm_max_amount")
    private double anm_max_amount;

    /**
     * These field names drop "max", and cutOffDate maps to calc_cutt_off_day. Any lookup by column
     * must use the columnName strings, not the field names.
     */
    @DatabaseField(columnName = "mlhp_max_no_of_people")
    private int mlhp_no_of_people;

    @DatabaseField(columnName = "asha_max_no_of_people")
    private int asha_no_of_people;

    @DatabaseField(columnName = "anm_max_no_of_people")
    private int anm_no_of_people;

    @DatabaseField(columnName = "no_of_indicators")
    private int no_of_indicators;

    @DatabaseField(columnName = "calc_cutt_off_day")
    private int cutOffDate;

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }
}
