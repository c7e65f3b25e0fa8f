package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseMigratorTest {

    /** The SQLCipher migration runs until it succeeds once, then is skipped. */
    @Test
    public void migrationRecordsSuccessAndIsNotRunAgain() {
        // SessionUtils keeps the context of the last activity: in this process, this test's one.
        SessionUtils.setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
        Context context = RuntimeEnvironment.getApplication();
        File db = context.getDatabasePath("cphc_ncd.db");
        DatabaseMigrator.migrateDatabase(context, "cphc_ncd.db", SessionUtils.getDbPassword());
        assertTrue(SessionUtils.getBooleanPreference("migrationStatus"));
        assertTrue(db.delete());
        DatabaseMigrator.migrateDatabase(context, "cphc_ncd.db", SessionUtils.getDbPassword());
        assertFalse(db.exists());
    }
}
