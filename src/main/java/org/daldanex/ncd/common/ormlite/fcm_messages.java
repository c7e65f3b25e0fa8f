package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ORMLite entity for the "fcm_messages" table. It relies on Java's implicit no-argument
 * constructor, which ORMLite needs. Declaring any other constructor would require adding an
 * explicit empty one.
 */
@DatabaseTable(tableName = "fcm_messages")
public class fcm_messages {
    public static final String FIELD_ID = "id";

    /**
     * The String primary key is not generated, so setId must be called before the row is created.
     */
    @DatabaseField(canBeNull = false, id = true, unique = true, columnName = "id")
    private String id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String body;

    /**
     * Declared BYTE_ARRAY so the image bytes are stored unchanged in a blob column. The whole
     * array is loaded whenever a message row is read.
     */
    @DatabaseField (dataType = DataType.BYTE_ARRAY)
    private byte[] attached_image;

    /**
     * NOT NULL, so setReceived_time must be called before insert. The value is text in "yyyy-MM-dd
     * HH:mm:ss" form in the device's default time zone.
     */
    @DatabaseField(canBeNull = false)
    private String received_time;

    /**
     * Sets the value of the received_time property.
     *
     * @param received_time
     *          allowed object is {@link Date }
     *
     */
    public void setReceived_time(Date received_time) {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe.
        // Locale.ENGLISH keeps the digits ASCII.
        this.received_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(received_time);
    }

    /**
     * Gets the value of the attached_image property.
     *
     * @return
     *          possible object is
     *          {@code byte[]}
     *
     */
    public byte[] getAttached_image() {
        return attached_image;
    }
    /**
     * Gets the value of the body property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getBody() {
        return body;
    }

    /**
     * Gets the value of the id property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the value of the received_time property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getReceived_time() {
        return received_time;
    }

    /**
     * Gets the value of the title property.
     *
     * @return
     *          possible object is
     *          {@link String }
     *
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the attached_image property.
     *
     * @param value
     *          allowed object is
     *          {@code byte[]}
     *
     */
    public void setAttached_image(byte[] value) {
        this.attached_image = value;
    }

    /**
     * Sets the value of the body property.
     *
     * @param value
     *          allowed object is
     *          {@link String }
     *
     */
    public void setBody(String value) {
        this.body = value;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value
     *          allowed object is
     *          {@link String }
     *
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Sets the value of the title property.
     *
     * @param value
     *          allowed object is
     *          {@link String }
     *
     */
    public void setTitle(String value) {
        this.title = value;
    }
}
