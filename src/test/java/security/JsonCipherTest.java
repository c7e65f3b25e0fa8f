package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Encrypted form JSON decrypts back with its types, and equal forms stay comparable. */
@RunWith(RobolectricTestRunner.class)
public class JsonCipherTest {
    @Test
    public void encryptedFormDecryptsBack() throws Exception {
        JSONObject form = new JSONObject().put("lump", true).put("remarks", "left side").put("date", "2024-03-15");

        JSONObject sealed = JsonCipher.encrypt(form);
        assertFalse(sealed.toString().contains("left side"));
        assertTrue(sealed.has(JsonCipher.encryptKey("remarks")));
        assertEquals(sealed.toString(), JsonCipher.encrypt(new JSONObject(form.toString())).toString());

        JSONObject back = JsonCipher.decrypt(sealed);
        assertTrue(back.getBoolean("lump"));
        assertEquals("left side", back.getString("remarks"));
        assertEquals("2024-03-15", back.getString("date"));
    }
}
