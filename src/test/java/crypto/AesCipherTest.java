/*
 * Checks that the Base64 output of AesCipher.encrypt decrypts with a plain AES/GCM cipher. The
 * cipher uses the same 32-byte key, a 128-bit tag, and a nonce taken from the first 12 UTF-8 bytes
 * of the IV text.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The registration rc value, AES-GCM encrypted, decrypts back with the same key and IV text. */
@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {
    @Test
    public void encryptedRcDecryptsBack() throws Exception {
        // The key is passed to encrypt as Base64 text of 32 bytes, which makes it an AES-256 key.
        String key = Base64.encodeToString(new byte[32], Base64.NO_WRAP);
        String ivText = "0123456789abcdef";
        String sealed = AesCipher.encrypt("rc-4711", key, ivText);
        assertNotEquals("rc-4711", sealed);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[32], "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(ivText.getBytes(StandardCharsets.UTF_8), 12)));
        // The whole decoded output is treated as ciphertext plus tag, with no nonce in front of
        // it.
        assertEquals("rc-4711", new String(cipher.doFinal(Base64.decode(sealed, Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }
}
