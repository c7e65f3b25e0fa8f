/*
 * Drives DataDownloader's first full download against the StubServer that StandIn starts once per
 * process, writing into an encrypted SQLCipher database that setUp creates with empty target
 * tables. The test class is itself the LifecycleOwner passed in the SyncConfig, held in RESUMED so
 * the owner counts as active while the download runs. Results come back only through the
 * SyncPreferences callbacks: setFlag marks success by setting flag, and putString records a
 * failure in error. Each test starts the download, then polls both fields while draining the main
 * looper, and asserts on them and on the rows written.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;


import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import download.DataDownloader;

/**
 * The first full-table download at login: DataDownloader runs the sync-conductor chain
 * (initiate, isready, download, complete) against the stand-in server and fills the tables.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstDownloadTest implements LifecycleOwner {
    /**
     * createUnsafe skips the main-thread check, so the test thread can set the state directly.
     */
    private final LifecycleRegistry lifecycle = LifecycleRegistry.createUnsafe(this);
    private String url;
    private SQLiteDatabase db;
    /**
     * Set to an empty string by setFlag; stays null until the download reports success.
     */
    private String flag;
    /**
     * Holds putString's key and value joined by one space; null means no failure was reported.
     */
    private String error;

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs enqueued work inline, so the download's workers execute during
        // the test rather than on a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        // The first call starts the shared server and later calls reuse its address, so both tests
        // talk to the same server.
        url = StandIn.url();

        File file = context.getDatabasePath("fts.db");
        file.getParentFile().mkdirs();
        // The same handle goes into SyncConfig below, so the downloader writes into the database
        // the assertions read.
        db = SQLiteDatabase.openDatabase(file.getPath(), "key", null, SQLiteDatabase.CREATE_IF_NECESSARY, null);
        // Starts empty; the download fills it from the server's three rows (state, village,
        // lc_user), which the last assertion counts.
        db.execSQL("create table sync_table_list(id integer primary key, table_id integer, table_name text, sync_direction text, sync_status text, sync_refresh_type text)");
        db.execSQL("create table trigger_control(id integer primary key, is_enabled text)");
        db.execSQL("insert into trigger_control values (1, 'true')");
        db.execSQL("create table state(id integer primary key, name text, alias_id text)");
        db.execSQL("create table village(id text primary key, name text, subcenter_id text, population integer)");
        db.execSQL("create table lc_user(id text primary key, user_role_id integer, locked text, subcenter_id text)");
    }

    @Test
    public void firstDownloadFillsTheTablesFromTheServer() throws Exception {
        new DataDownloader(preferences("29-700001")).start();
        // Up to 600 rounds of 50 ms, about 30 s; each round runs tasks posted to the main looper,
        // where callbacks may arrive, and the loop stops at the first outcome.
        for (int i = 0; i < 600 && flag == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(error);
        // Empty string only means setFlag ran at least once; its arguments are not recorded.
        assertEquals("", flag);
        // The three villages are seeded for subcenter 5001, the subcenter the SyncConfig lists.
        assertEquals(3, count("select * from village where subcenter_id = '5001'"));
        assertEquals(1, count("select * from state where name = 'Sample State'"));
        // Both seeded users arrive, one unlocked and one locked, whichever user runs the download.
        assertEquals(1, count("select * from lc_user where id = '29-700001' and locked = '0'"));
        assertEquals(1, count("select * from lc_user where id = '29-700002' and locked = '1'"));
        assertEquals(3, count("select * from sync_table_list"));
    }

    @Test
    public void refusedSignatureReachesTheScreenWithTheServerMessage() throws Exception {
        // The server refuses this user, so the failure path is taken instead of the download.
        new DataDownloader(preferences("29-999999")).start();
        for (int i = 0; i < 600 && flag == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(flag);
        // Compared against putString's key and value joined by a space.
        assertEquals("HMAC signature cannot be verified 401_1", error);
        // The refused run leaves the village table empty.
        assertEquals(0, count("select * from village"));
    }

    private int count(String sql) {
        // Try-with-resources closes the cursor; getCount runs through the whole result to count
        // it.
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    /** What the login screen hands the download: its config, its HMAC headers and its callbacks. */
    private SyncPreferences preferences(String user) {
        // Each callback writes only this test's fields; the no-op ones leave status and enabled
        // state unrecorded.
        return new SyncPreferences() {
            @Override public void putString(@NonNull String key, @NonNull String value) { error = key + " " + value; }
            @NonNull @Override public Map<String, String> getAll() {
                // Built anew on each call, so the Date header carries the current time and the
                // signature stays empty.
                return StandIn.headers(user);
            }
            @NonNull @Override public SyncConfig getConfig() {
                return new SyncConfig.Builder(RuntimeEnvironment.getApplication(), FirstDownloadTest.this, url,
                        Collections.singletonMap("stateCode", "29"), user, Collections.singletonList(5001L), db, null, "74", "staging").build();
            }
            @Override public void reset() { }
            @Override public void setEnabled(boolean enabled) { }
            @Override public void setStatus(int status, @NonNull String key) { }
            @Override public void setFlag(boolean status, @NonNull String key) { flag = ""; }
        };
    }
}
