package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the OTP the user typed for the server: AES-GCM (128-bit tag) under KeyManager's AES
 * key with a fresh 12-byte IV. The result is IV followed by ciphertext, Base64 without line
 * breaks.
 */
public class OtpCipher {
    private static OtpCipher instance;
    private final SecureRandom random = new SecureRandom();

    public static synchronized OtpCipher getInstance() {
        if (instance == null)
            instance = new OtpCipher();
        return instance;
    }

    public String encrypt(String otp) {
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            byte[] key = Base64.decode(KeyManager.getInstance().getAesKey(), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(otp.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
