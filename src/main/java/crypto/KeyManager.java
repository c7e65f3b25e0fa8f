package crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.SessionUtils;

/**
 * Keeps the user's password and PIN and the keys of the login and sync protocol.
 * <p>
 * Password and PIN are handled only as hashes (encryptValue: SHA-256, lowercase hex). storeValue
 * encrypts such a value with AES-GCM under a key kept for its name and writes the result to the
 * session preferences under "enc" + name and its IV under "iv" + name, the entry
 * Validator.hasStoredValue looks for. decrypt(name) gives the stored hash back to compare with.
 * <p>
 * Keys are random AES-256 keys from javax.crypto, kept Base64-encoded in KeyManager's own private
 * preferences file, apart from the values they protect. init must open that file first.
 */
public class KeyManager {
    private static final String KEY_FILE = "KeyManager";
    private static KeyManager instance;
    private final SecureRandom random = new SecureRandom();
    private SharedPreferences keys;

    public static synchronized KeyManager getInstance() {
        if (instance == null)
            instance = new KeyManager();
        return instance;
    }

    public void init(Context context) {
        keys = context.getApplicationContext().getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Makes a new key for the value stored under name. A value stored under the old key can no
     * longer be read.
     */
    public void createKey(String name) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, random);
        keys.edit().putString("key" + name, Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP)).apply();
    }

    /**
     * SHA-256 of the text as lowercase hex: the form in which password and PIN are stored,
     * compared and sent.
     */
    public String encryptValue(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts value under the key of name and stores it. A name without a key gets one.
     */
    public void storeValue(String value, String name) {
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(name), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            SessionUtils.putStringPreference("enc" + name, Base64.encodeToString(sealed, Base64.NO_WRAP));
            SessionUtils.putStringPreference("iv" + name, Base64.encodeToString(iv, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The value stored under name, or "" when none is stored or it can no longer be read.
     */
    public String decrypt(String name) {
        String iv = SessionUtils.getStringPreference("iv" + name);
        String sealed = SessionUtils.getStringPreference("enc" + name);
        if (iv.isEmpty() || sealed.isEmpty() || keys.getString("key" + name, "").isEmpty())
            return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keyFor(name), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(sealed, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    /**
     * The AES key (Base64) the registration request encrypts with. A new one is made whenever the
     * preference isAesKeyGenerated is false, which the login screen sets after a failed
     * registration.
     */
    public String getAesKey() {
        try {
            if (!SessionUtils.getBooleanPreference("isAesKeyGenerated")) {
                createKey("aesKey");
                SessionUtils.putBooleanPreference("isAesKeyGenerated", true);
            }
            return keys.getString("keyaesKey", "");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device's HMAC-SHA256 key that signs the Date header of server requests.
     */
    public Key getPrivateKey() {
        return new SecretKeySpec(keyFor("hmac").getEncoded(), "HmacSHA256");
    }

    /**
     * HMAC-SHA256 of data under key, Base64 without line breaks.
     */
    public String sign(Key key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Encrypts data with the server's RSA public key from registration (preference ncdPubKey,
     * Base64 X.509), as RSA/ECB/PKCS1Padding, and returns it Base64 without line breaks.
     */
    public String encryptWithPublicKey(String data) {
        try {
            byte[] encoded = Base64.decode(SessionUtils.getStringPreference("ncdPubKey"), Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded)));
            return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("No usable server public key", e);
        }
    }

    private SecretKey keyFor(String name) {
        if (keys.getString("key" + name, "").isEmpty()) {
            try {
                createKey(name);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return new SecretKeySpec(Base64.decode(keys.getString("key" + name, ""), Base64.NO_WRAP), "AES");
    }
}
