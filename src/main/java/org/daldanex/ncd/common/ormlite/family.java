package org.daldanex.ncd.common.ormlite;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ORMLite entity for the "family" table. It is also Parcelable so it can be passed between Android
 * components, but only its scalar columns travel; the subcenter and village references do not.
 */
@DatabaseTable(tableName = "family")
public class family implements Parcelable {
     /**
      * Column-name constants for building ORMLite queries. FIELD_ADDRESS_ID names the primary key
      * column "id", not an address column.
      */
     public static final String FIELD_ADDRESS_ID = "id";
    public static final String FIELD_SUBCENTER = "subcenter_id";
    public static final String FIELD_HEAD_NAME = "head_name";
    public static final String FIELD_CONTACT_DETAIL = "contact_detail";
    public static final String FIELD_IND_STATUS = "ind_state";
    /**
     * The primary key is a String marked id rather than generatedId, so ORMLite does not create
     * it. The caller must set it with setId before the row is created.
     */
    @DatabaseField(canBeNull = false, id = true, unique = true)
    private String id;
    @DatabaseField
    private String address_details;
    @DatabaseField
    private String landmark;
    @DatabaseField
    private String village_other;
    @DatabaseField
    private String head_name;
    @DatabaseField
    private String contact_detail;
    @DatabaseField
    private String additional_details;
    /**
     * The schema default of 0 applies to rows inserted outside this class. A new Java instance
     * also holds 0, because the field is a primitive int.
     */
    @DatabaseField(defaultValue = "0")
    private int ind_state;
    @DatabaseField
    private String created_user;
    /**
     * Timestamps are stored as text rather than Date. setCreated_time, setSync_time and
     * setTxn_time write them as "yyyy-MM-dd HH:mm:ss" in the device's default time zone, with no
     * zone marker.
     */
    @DatabaseField
    private String created_time;
    @DatabaseField
    private String lat_long;
    @DatabaseField
    private String txn_sub_center;
    @DatabaseField
    private String txn_user_id;
    /**
     * Must be set, normally through setTxn_time(Date), before the row is created, or the NOT NULL
     * insert fails.
     */
    @DatabaseField(canBeNull = false)
    private String txn_time;
    /**
     * Being primitive ints, both counters always satisfy canBeNull = false. If they are never set
     * they are stored as 0.
     */
    @DatabaseField(canBeNull = false)
    private int global_txn_num;
    @DatabaseField(canBeNull = false)
    private int indv_txn_num;
    @DatabaseField
    private String sync_time;
    /**
     * Stored as the subcenter's id in column "subcenter_id", and it must be non-null before
     * saving. foreignAutoRefresh loads the whole subcenter row each time a family is read.
     */
    @DatabaseField(canBeNull = false, foreign = true, columnName = "subcenter_id",foreignAutoRefresh = true)
    private subcenter subcenter_id;
    /**
     * Also required. maxForeignAutoRefreshLevel = 4 lets auto-refresh follow the village's own
     * foreign fields up to four levels deep, and each level costs a query per read.
     */
    @DatabaseField (canBeNull = false, foreign = true, foreignAutoRefresh = true,maxForeignAutoRefreshLevel = 4, columnName = "village_id")
    private village village_id;

    /**
     * ORMLite builds instances through this no-argument constructor, so it must stay even if other
     * constructors are added.
     */
    public family(){

    }

    /**
     * Builds a one-line address from the address details and the village name. For example,
     * details "12 Main St" and village "Alpha" give "12 Main St, Alpha". With no village, the
     * result is only the details plus ", ", or "" if the details are also empty.
     */
    public String getFullAddress() {
        String out = "";
        String addressDetails = this.getAddress_details();
        if (addressDetails != null && !addressDetails.isEmpty()) {
            out = out + addressDetails + ", ";
        }

        if (this.getVillage_id() != null) {
            // This is an exact, case-sensitive match on "Other". Only then is the free-text
            // village_other used in place of the village's own name.
            if (this.getVillage_id().getName().equals("Other")) {
                out = out + this.getVillage_other();
            } else {
                out = out + this.getVillage_id().getName();
            }
        }
        return out;
    }

    public void setCreated_time(Date createdTime) {
        // A new SimpleDateFormat is made per call because the class is not thread-safe and must
        // not be shared. Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        this.created_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(createdTime);
    }

    public void setSync_time(Date sync_time) {
        this.sync_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(sync_time);
    }

    public void setTxn_time(Date txn_time) {
        this.txn_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(txn_time);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.address_details);
        dest.writeString(this.landmark);
        dest.writeString(this.village_other);
        dest.writeString(this.head_name);
        dest.writeString(this.contact_detail);
        dest.writeString(this.additional_details);
        dest.writeInt(this.ind_state);
        dest.writeString(this.created_user);
        dest.writeString(this.created_time);
        dest.writeString(this.lat_long);
        dest.writeString(this.txn_sub_center);
        dest.writeString(this.txn_user_id);
        dest.writeString(this.txn_time);
        dest.writeInt(this.global_txn_num);
        dest.writeInt(this.indv_txn_num);
        dest.writeString(this.sync_time);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. subcenter_id and village_id stay
     * null on the receiving side, so getFullAddress there never adds a village name.
     */
    protected family(Parcel in) {
        this.id = in.readString();
        this.address_details = in.readString();
        this.landmark = in.readString();
        this.village_other = in.readString();
        this.head_name = in.readString();
        this.contact_detail = in.readString();
        this.additional_details = in.readString();
        this.ind_state = in.readInt();
        this.created_user = in.readString();
        this.created_time = in.readString();
        this.lat_long = in.readString();
        this.txn_sub_center = in.readString();
        this.txn_user_id = in.readString();
        this.txn_time = in.readString();
        this.global_txn_num = in.readInt();
        this.indv_txn_num = in.readInt();
        this.sync_time = in.readString();
    }

    /**
     * Android requires this public static CREATOR field to rebuild a family from a Parcel.
     */
    public static final Parcelable.Creator<family> CREATOR = new Parcelable.Creator<family>() {
        @Override
        public family createFromParcel(Parcel source) {
            return new family(source);
        }

        @Override
        public family[] newArray(int size) {
            return new family[size];
        }
    };

    /**
     * Gets the value of the Additional_details property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getAdditional_details() {
        return additional_details;
    }

    /**
     * Gets the value of the Address_details property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getAddress_details() {
        return address_details;
    }

    /**
     * Gets the value of the Contact_detail property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getContact_detail() {
        return contact_detail;
    }

    /**
     * Gets the value of the Created_time property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCreated_time() {
        return created_time;
    }

    /**
     * Gets the value of the Created_user property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCreated_user() {
        return created_user;
    }

    /**
     * Gets the value of the global_txn_num property.
     */
    public int getGlobal_txn_num() {
        return global_txn_num;
    }

    /**
     * Gets the value of the Head_name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getHead_name() {
        return head_name;
    }

    /**
     * Gets the value of the Id property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the value of the Ind_state property.
     *
     * @return
     *     possible object is
     *     {@code int}
     *
     */
    public int getInd_state() {
        return ind_state;
    }

    /**
     * Gets the value of the indv_txn_num property.
     *
     * @return
     *     possible object is
     *     {@code int}
     *
     */
    public int getIndv_txn_num() {
        return indv_txn_num;
    }

    /**
     * Gets the value of the Landmark property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getLandmark() {
        return landmark;
    }

    /**
     * Gets the value of the Lat_long property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getLat_long() {
        return lat_long;
    }
    public subcenter getSubcenter_id() {return subcenter_id;}

    /**
     * sync_time is returned as the stored "yyyy-MM-dd HH:mm:ss" string, or null if it was never
     * set.
     */
    public String getSync_time() {return sync_time;}   /**
     * Gets the value of the Txn_sub_center property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getTxn_sub_center() {
        return txn_sub_center;
    }

    /**
     * Gets the value of the Txn_time property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getTxn_time() {
        return txn_time;
    }

    /**
     * Gets the value of the Txn_user_id property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getTxn_user_id() {
        return txn_user_id;
    }    /**
     * Gets the value of the Village_id property.
     *
     * @return
     *     possible object is
     *     {@link village }
     *
     */
    public village getVillage_id() {
        return village_id;
    }

    public String getVillage_other() {
        return village_other;
    }

    /**
     * Sets the value of the Additional_details property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setAdditional_details(String value) {
        this.additional_details = value;
    }

    /**
     * Sets the value of the Address_details property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setAddress_details(String value) {
        this.address_details = value;
    }

    /**
     * Sets the value of the Contact_detail property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setContact_detail(String value) {
        this.contact_detail = value;
    }

    /**
     * Sets the value of the Created_user property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCreated_user(String value) {
        this.created_user = value;
    }

    /**
     * Sets the value of the global_txn_num property.
     *
     * @param value
     *     allowed object is
     *     {@code int}
     *
     */
    public void setGlobal_txn_num(int value) {
        this.global_txn_num = value;
    }

    /**
     * Sets the value of the Head_name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setHead_name(String value) {
        this.head_name = value;
    }

    /**
     * Sets the value of the Id property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Sets the value of the Ind_state property.
     *
     * @param value
     *     allowed object is
     *     {@code int}
     *
     */
    public void setInd_state(int value) {
        this.ind_state = value;
    }

    /**
     * Sets the value of the indv_txn_num property.
     *
     * @param value
     *     allowed object is
     *     {@code int}
     *
     */
    public void setIndv_txn_num(int value) {
        this.indv_txn_num = value;
    }

    /**
     * Sets the value of the Landmark property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLandmark(String value) {
        this.landmark = value;
    }

    /**
     * Sets the value of the Lat_long property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLat_long(String value) {
        this.lat_long = value;
    }

    public void setSubcenter_id(subcenter value) {
        this.subcenter_id = value;
    }

    /**
     * Sets the value of the Txn_sub_center property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTxn_sub_center(String value) {
        this.txn_sub_center = value;
    }

    /**
     * Sets the value of the Txn_user_id property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTxn_user_id(String value) {
        this.txn_user_id = value;
    }

    /**
     * Sets the value of the Village_id property.
     *
     * @param value
     *     allowed object is
     *     {@link village }
     *
     */
    public void setVillage_id(village value) {
        this.village_id = value;
    }

    public void setVillage_other(String village_other) {
        this.village_other = village_other;
    }
}
