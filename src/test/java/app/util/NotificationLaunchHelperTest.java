/*
 * Runs a bundle through set, check and clear to show the flag is present only between setting and
 * clearing.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login routes to the notification screen only while the bundle carries the flag. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLaunchHelperTest {
    @Test
    public void flagIsSetThenCleared() {
        assertFalse(NotificationLaunchHelper.hasNotificationFlag(null));
        // setNotificationFlag(null) still returns a bundle, so a caller can start without one.
        Bundle bundle = NotificationLaunchHelper.setNotificationFlag(null);
        assertTrue(NotificationLaunchHelper.hasNotificationFlag(bundle));
        assertFalse(NotificationLaunchHelper.hasNotificationFlag(NotificationLaunchHelper.clearNotificationFlag(bundle)));
    }
}
