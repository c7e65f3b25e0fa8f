package security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.SessionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypts form JSON field by field before it is stored, when isEnabled. Each key and each value
 * is sealed on its own, so a stored form and a new one can still be compared as JSON: the same
 * text always gives the same sealed text. A value is sealed as the one-element JSON array holding
 * it, so decrypt gives back its type.
 * <p>
 * Sealing is AES-256-CBC with the IV taken from HMAC-SHA256 of the text (a synthetic IV), and
 * gives Base64 of IV and ciphertext. The two keys are random and kept, Base64, in preference
 * KEY_JSON_CYP, as FileCrypter keeps its key.
 */
public class JsonCipher {

    public static boolean isEnabled() {
        return SessionUtils.getBooleanPreference("isJsonEncryptionEnabled");
    }

    public static JSONObject encrypt(JSONObject json) throws JSONException, GeneralSecurityException {
        JSONObject sealed = new JSONObject();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            sealed.put(seal(key), seal(new JSONArray().put(json.get(key)).toString()));
        }
        return sealed;
    }

    public static JSONObject decrypt(JSONObject json) throws JSONException, GeneralSecurityException {
        JSONObject plain = new JSONObject();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            plain.put(open(key), new JSONArray(open(json.getString(key))).get(0));
        }
        return plain;
    }

    /**
     * The sealed form of a key name, equal to the key encrypt writes for it.
     */
    public static String encryptKey(String key) {
        try {
            return seal(key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String seal(String text) throws GeneralSecurityException {
        byte[] secret = secret();
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, 32, 32, "HmacSHA256"));
        byte[] iv = Arrays.copyOf(mac.doFinal(plain), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, 0, 32, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static String open(String sealed) throws GeneralSecurityException {
        byte[] in = Base64.decode(sealed, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret(), 0, 32, "AES"), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    private static byte[] secret() {
        String stored = SessionUtils.getStringPreference("KEY_JSON_CYP");
        if (stored == null || stored.isEmpty()) {
            byte[] secret = new byte[64];
            new SecureRandom().nextBytes(secret);
            stored = Base64.encodeToString(secret, Base64.NO_WRAP);
            SessionUtils.putStringPreference("KEY_JSON_CYP", stored);
        }
        return Base64.decode(stored, Base64.NO_WRAP);
    }
}
