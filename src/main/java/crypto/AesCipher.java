package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM (128-bit tag) for the registration request: the key is given Base64-encoded, and the IV
 * is the first 12 bytes of ivText, which must be at least that long.
 */
public class AesCipher {

    /**
     * Returns the ciphertext with its tag, Base64 without line breaks.
     */
    public static String encrypt(String plainText, String base64Key, String ivText) {
        try {
            byte[] iv = Arrays.copyOf(ivText.getBytes(StandardCharsets.UTF_8), 12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(base64Key, Base64.NO_WRAP), "AES"), new GCMParameterSpec(128, iv));
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
