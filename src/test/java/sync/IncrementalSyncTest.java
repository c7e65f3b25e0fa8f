/*
 * Runs SyncRunner's incremental sync between two SQLCipher device databases and the shared
 * StubServer, plus two narrower checks: how ChangeMarkerDao stamps a push id onto pending change
 * markers, and that the staging HTTP client's trust manager refuses a self-signed certificate.
 * Each device lists individual as a push+pull table and gets an insert trigger that writes a
 * change_marker row while trigger_control is enabled. sync() clears done, starts a run and polls
 * the main looper until remove() sets done or putString sets error, while putAll collects what the
 * run reports into pulled. The server keeps pushed rows between runs, which is what lets the
 * second device pull the first device's individual, so the steps of the main test must run in
 * their order.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

import app.sync6.ChangeMarkerDao;
import runner.SyncRunner;
import server.StubServer;
import sync.agent.SyncManager;
import sync.api.HttpClientFactory;

/**
 * The incremental sync through the sync-conductor: one device pushes an individual it
 * saved (change marker), another device's sync pulls it from the stand-in server; pulled rows are
 * not pushed back.
 */
@RunWith(RobolectricTestRunner.class)
public class IncrementalSyncTest implements LifecycleOwner {
    /**
     * createUnsafe skips the main-thread check, so the test thread can set the state directly.
     */
    private final LifecycleRegistry lifecycle = LifecycleRegistry.createUnsafe(this);
    private String url;
    /**
     * Key passed to remove(), taken as the end of a run; cleared before each run.
     */
    private String done;
    private String error;
    /**
     * Accumulates over every run in a test; the main test checks only that an individual key
     * arrived.
     */
    private final Map<String, String> pulled = new HashMap<>();

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Before
    public void setUp() throws Exception {
        // SynchronousExecutor runs enqueued work inline, so the sync's workers execute during the
        // test.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        url = StandIn.url();
    }

    @Test
    public void savedIndividualIsPushedAndPulledByAnotherDevice() throws Exception {
        SQLiteDatabase first = device("first.db");
        // The insert fires the trigger, so ind-1 waits as one unassigned change_marker row.
        first.execSQL("insert into individual values ('ind-1', 'Asha Devi', '5001')");
        // Count of individual CSV temp files before the push, compared afterwards to show it
        // leaves none behind.
        int csvFiles = csvFiles();
        sync(first);
        assertNull(error);
        assertEquals("the push's CSV files are deleted once zipped", csvFiles, csvFiles());
        // The marker is gone once the push has gone through.
        assertEquals(0, count(first, "select * from change_marker"));
        // The pull brought ind-1 back without a change marker: a sync with nothing changed pushes nothing.
        int logged = StubServer.logText().length();
        // Only log text written after this point is searched, so the first run's push request does
        // not count.
        sync(first);
        assertNull(error);
        assertFalse(StubServer.logText().substring(logged).contains("incremental/push"));

        SQLiteDatabase second = device("second.db");
        // Clears the sync agent's stored preferences, so state saved by the first device's runs
        // does not carry over to the second device.
        SyncManager.INSTANCE.getPreferences().edit().clear().commit();
        // Same user and headers as the first device; only the database differs, and it starts
        // without ind-1.
        sync(second);
        assertNull(error);
        assertEquals(1, count(second, "select * from individual where id = 'ind-1' and name = 'Asha Devi'"));
        // The run handed putAll a map with an individual key.
        assertTrue(pulled.containsKey("individual"));
    }

    /** Stamping a push id drops an assigned marker only where the same key and table wait unassigned. */
    @Test
    public void assigningAPushIdKeepsEachPendingChange() throws Exception {
        SQLiteDatabase db = device("markers.db");
        // ChangeMarkerDao is built below without being handed a database, so it relies on the
        // state this sync leaves set up.
        sync(db);
        assertNull(error);
        // ps_id '' marks a change no push has claimed yet; 'p0' marks one already assigned to a
        // push.
        String insert = "insert into change_marker (table_name, primary_key_column_name, primary_key_value, ps_id) values (?, 'id', ?, ?)";
        db.execSQL(insert, new Object[]{"individual", "ind-1", "p0"});
        db.execSQL(insert, new Object[]{"family", "ind-1", ""});
        db.execSQL(insert, new Object[]{"individual", "ind-2", "p0"});
        // Four markers: ind-1 in individual is assigned, and its unassigned twin key sits in
        // family, a different table; ind-2 in individual appears both assigned and unassigned.
        db.execSQL(insert, new Object[]{"individual", "ind-2", ""});

        // The assertions expect three rows stamped p1 and the assigned ind-1 individual row kept,
        // since no unassigned row shares both its key and its table.
        new ChangeMarkerDao().assignPsIdToNullRecords("p1");

        assertEquals(3, count(db, "select * from change_marker where ps_id = 'p1'"));
        assertEquals(1, count(db, "select * from change_marker where table_name = 'individual' and primary_key_value = 'ind-1'"));
    }

    /** The staging sync client refuses a server certificate that no trusted authority signed. */
    @Test
    public void stagingClientRefusesASelfSignedServerCertificate() throws Exception {
        // Parsed from the embedded PEM text; the test relies only on it being self-signed.
        X509Certificate selfSigned = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream((
                "-----BEGIN CERTIFICATE-----\n"
                + "MIIBjjCCATOgAwIBAgIUHJjjinA9u160thQjwCPUMpIaZWwwCgYIKoZIzj0EAwIw\n"
                + "GzEZMBcGA1UEAwwQc3luYy1hcGkuZXhhbXBsZTAgFw0yNjEyMTcxNTM3NTJaGA8y\n"
                + "MTI2MTEyMzE1Mzc1MlowGzEZMBcGA1UEAwwQc3luYy1hcGkuZXhhbXBsZTBZMBMG\n"
                + "ByqGSM49AgEGCCqGSM49AwEHA0IABIuudZpgklOf8YTOM0v7++kLWCzqR4m5rOlO\n"
                + "8iMeE8R14FeAFVNWSIWmyaKIKU4U3X1Q9o2j7KB0dOY29bP4F/+jUzBRMB0GA1Ud\n"
                + "DgQWBBT/UYtRQmvK1YlFCu4bU2DOw7go7DAfBgNVHSMEGDAWgBT/UYtRQmvK1YlF\n"
                + "Cu4bU2DOw7go7DAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQDF\n"
                + "pgep8e/ogqj4MyYiK85dQWPQoc/az7uE2PUFrCtQRAIhAMZdnJznha9KJ8g7ewF6\n"
                + "jqwwWuMUJNzuci58n8PRLJbA\n"
                + "-----END CERTIFICATE-----\n").getBytes("US-ASCII")));
        // Takes the trust manager of the client built for "staging", the same value the sync
        // configs pass.
        X509TrustManager trust = HttpClientFactory.INSTANCE.createHttpClient("staging").x509TrustManager();
        // The check must throw for a one-certificate chain that no trusted authority signed.
        assertThrows(CertificateException.class, () -> trust.checkServerTrusted(new X509Certificate[]{selfSigned}, "ECDHE_ECDSA"));
    }

    /**
     * Each call opens or creates the named file with the same passphrase and creates only the
     * tables the incremental sync touches.
     */
    private SQLiteDatabase device(String name) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath(name);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), "key", null, SQLiteDatabase.CREATE_IF_NECESSARY, null);
        db.execSQL("create table sync_table_list(table_id integer, table_name text, sync_direction text, sync_status text, sync_refresh_type text, primary_key text)");
        // individual is the only listed table, pushed and pulled, keyed by id.
        db.execSQL("insert into sync_table_list values (1, 'individual', 'push+pull', 'active', 'full', 'id')");
        db.execSQL("create table trigger_control(id integer primary key, is_enabled text)");
        db.execSQL("insert into trigger_control values (1, 'true')");
        // ps_id defaults to '', so markers written by the trigger start unassigned.
        db.execSQL("create table change_marker(id integer primary key autoincrement, table_name text, primary_key_column_name text, primary_key_value text, ps_id text default '')");
        // The trigger defined next writes a marker for each insert while trigger_control holds
        // is_enabled 'true'; the main test's second sync shows the pulled ind-1 left no marker.
        db.execSQL("create table individual(id text primary key, name text, subcenter_id text)");
        // The change trigger TriggerOperations puts on each pushed table.
        db.execSQL("create trigger INSERT_trigger_individual after insert on individual when exists (select is_enabled from trigger_control where is_enabled = 'true')"
                + " begin insert or replace into change_marker (table_name, primary_key_column_name, primary_key_value) values ('individual', 'id', NEW.id); end");
        return db;
    }

    private void sync(SQLiteDatabase db) throws InterruptedException {
        // Cleared so the loop waits for this run's remove() and not the previous one's.
        done = null;
        new SyncRunner(store(db)).execute();
        // About 30 s at most, and a timeout does not fail here, so callers assert on error and the
        // database afterwards.
        for (int i = 0; i < 600 && done == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private int count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    /** What app.sync4.SyncController hands the sync: its config and params, headers and callbacks. */
    private SyncStateStore store(SQLiteDatabase db) {
        // error records putString's key and value, done takes the key given to remove, and pulled
        // collects every map given to putAll.
        return new SyncStateStore() {
            @Override public void putString(@NonNull String key, @NonNull String value) { error = key + " " + value; }
            @NonNull @Override public Map<String, String> getAll() {
                return StandIn.headers("29-700001");
            }
            @Override public void remove(@NonNull String key) { done = key; }
            @Override public void putAll(@NonNull Map<String, String> map) { pulled.putAll(map); }
            @NonNull @Override public SyncConfig getConfig() {
                return new SyncConfig.Builder(RuntimeEnvironment.getApplication(), IncrementalSyncTest.this, url,
                        Collections.singletonMap("stateCode", "29"), "29-700001", Collections.singletonList(5001L), db, null, "74", "staging").build();
            }
            @NonNull @Override public SyncParams getParams() {
                return new SyncParams.Builder(100L, 5L, 3, null, 50, 50, "M", false, new HashMap<>(), 0).build();
            }
            // Reports every sync identifier as already synced.
            @Override public boolean isSynced(@NonNull String syncIdentifier) { return true; }
            @Override public void reset() { }
            @Override public void setStatus(int status, @NonNull String key, @NonNull String value) { }
        };
    }

    /** The temp CSV files of the individual table in the temp folder, where the push writes them. */
    private static int csvFiles() {
        String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("individual.csv") && name.endsWith(".tmp"));
        // File.list returns null when the folder cannot be read; that counts as zero files.
        return names == null ? 0 : names.length;
    }
}
