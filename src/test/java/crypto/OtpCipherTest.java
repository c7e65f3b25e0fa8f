/*
 * Checks that OtpCipher.encrypt returns Base64 of a 12-byte GCM nonce followed by ciphertext and a
 * 128-bit tag. That output must decrypt back to the OTP under the AES key KeyManager holds.
 */
package crypto;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The OTP sent for registration decrypts back under the AES key KeyManager holds. */
@RunWith(RobolectricTestRunner.class)
public class OtpCipherTest {
    @Test
    public void encryptedOtpDecryptsBack() throws Exception {
        // KeyManager is initialised first, so getAesKey returns the key that OtpCipher encrypts
        // with.
        KeyManager.getInstance().init(RuntimeEnvironment.getApplication());
        byte[] sealed = Base64.decode(OtpCipher.getInstance().encrypt("123456"), Base64.NO_WRAP);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(KeyManager.getInstance().getAesKey(), Base64.NO_WRAP), "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
        // Decryption starts at offset 12 to skip the nonce; a 6-digit OTP gives 12 + 6 + 16 = 34
        // decoded bytes.
        assertEquals("123456", new String(cipher.doFinal(sealed, 12, sealed.length - 12), "UTF-8"));
    }
}
