/*
 * Tests KeyManager, initialised on the test application before each test, together with
 * SessionUtils preferences and Validator. A stored PIN must not hold the PIN or its encryptValue
 * form, yet must match only the right PIN. A password saved in plain preferences must still match
 * after two MainActivity starts. Text sealed with a stored RSA public key must open with the
 * matching private key.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import app.util.SessionUtils;
import app.util.Validator;

import org.daldanex.ncd.anm.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The PIN is kept as an encrypted hash: a wrong PIN is refused, the right one accepted. */
@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {
    private final KeyManager keys = KeyManager.getInstance();

    @Before
    public void setUp() {
        keys.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void wrongPinIsRefusedAndRightPinAccepted() {
        // storeValue writes under the name userPin; the check below reads encuserPin, the name
        // with an enc prefix.
        keys.storeValue(keys.encryptValue("482913"), "userPin");

        assertTrue(Validator.hasStoredValue("userPin"));
        String stored = SessionUtils.getStringPreference("encuserPin");
        // The stored text differs from encryptValue's output, so storing applies a further step
        // that matching must undo.
        assertFalse(stored.contains("482913") || stored.equals(keys.encryptValue("482913")));
        assertFalse(Validator.matchesHashedPassword(keys.encryptValue("482914"), "userPin"));
        assertTrue(Validator.matchesHashedPassword(keys.encryptValue("482913"), "userPin"));
    }

    /** A saved password with no PIN, moved to encrypted storage at one start, still matches after the next start. */
    @Test
    public void movedPasswordStillMatchesAfterTheNextStart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        // The current activity is set before the preference is written, so the write reaches this
        // activity's application.
        SessionUtils.setCurrentActivity(first.get());
        SessionUtils.putStringPreference("userPassword", keys.encryptValue("Secret@12"));
        first.setup();
        // A second start must still find the password that the first start moved out of plain
        // preferences.
        Robolectric.buildActivity(MainActivity.class).setup();

        // After the move, the plain userPassword preference reads as empty.
        assertEquals("", SessionUtils.getStringPreference("userPassword"));
        assertTrue(Validator.matchesHashedPassword(keys.encryptValue("Secret@12"), "userPassword"));
    }

    @Test
    public void serverDecryptsWhatIsEncryptedWithItsPublicKey() throws Exception {
        KeyPair server = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key is stored as Base64 of its X.509 encoding under ncdPubKey, where
        // encryptWithPublicKey finds it.
        SessionUtils.putStringPreference("ncdPubKey", Base64.encodeToString(server.getPublic().getEncoded(), Base64.NO_WRAP));

        String sealed = keys.encryptWithPublicKey("challenge-1");

        // Decryption uses PKCS#1 v1.5 padding, so encryptWithPublicKey must seal with the same
        // padding.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, server.getPrivate());
        assertEquals("challenge-1", new String(cipher.doFinal(Base64.decode(sealed, Base64.NO_WRAP)), "UTF-8"));
    }
}
