package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionUtilsTest {

    /** Registration re-keys the DB because the password changes once the user name is stored. */
    @Test
    public void dbPasswordIsDerivedFromTheStoredUserName() {
        String beforeRegistration = SessionUtils.getDbPassword();
        assertEquals(beforeRegistration, SessionUtils.getDbPassword());
        SessionUtils.putStringPreference("userName", "asha01");
        String afterRegistration = SessionUtils.getDbPassword();
        assertNotEquals(beforeRegistration, afterRegistration);
        assertEquals(afterRegistration, SessionUtils.getDbPassword());
    }

    /** Ids and phone numbers show only their last four characters. */
    @Test
    public void idsAreMaskedToTheirLastFourCharacters() {
        assertEquals("XXXXXX3210", SessionUtils.maskLongId("9876543210"));
        assertEquals("XXXXXXXX9012", SessionUtils.maskIdentifier("123456789012", false));
        assertEquals("123456789012", SessionUtils.maskIdNumber("123456789012", true));
    }

    /** Times are kept as decimal text; text that is no number reads as 0. */
    @Test
    public void longPreferenceReadsDecimalTextAndRejectsOtherText() {
        SessionUtils.putStringPreference("lastSyncTime", "1700000000000");
        assertEquals(1700000000000L, (long) SessionUtils.getLongPreference("lastSyncTime"));
        SessionUtils.putStringPreference("lastSyncTime", "not a time");
        assertEquals(0L, (long) SessionUtils.getLongPreference("lastSyncTime"));
    }
}
