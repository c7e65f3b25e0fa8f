package org.daldanex.ncd.base_asha.autosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.Configuration;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.StartJourneysTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppHelper;
import app.util.SessionUtils;
import server.StubServer;
import sync.StandIn;

/**
 * A login whose configuration asks for auto sync queues the background SyncDataWorker, which
 * syncs with the server only once the configured cut-off has passed since the last sync, on either engine.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        AppHelper.clearCachedEntities(); // a fresh process: Robolectric keeps statics between tests
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("ncd.server");
        StandIn.restart(null); // the device registered here would refuse the sync tests' unsigned requests
    }

    /** ANM 29-700001 registers with a stand-in whose user configuration asks for auto sync every 20 minutes on the given engine. */
    private static MainActivity login(int incrType) throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        seed.getAsJsonObject("config").addProperty("incr_type", incrType);
        seed.getAsJsonObject("config").add("autoSync", JsonParser.parseString("{frequency: 20}"));
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("ncd.server", StandIn.restart(file));
        return new StartJourneysTest().register("700001");
    }

    /** The worker, as WorkManager runs it, with the last successful sync the given minutes ago. */
    private static Result runWorker(MainActivity activity, int minutesAgo) {
        SessionUtils.putStringPreference("lastSyncSuccessTime", String.valueOf(System.currentTimeMillis() - minutesAgo * 60000L));
        return TestWorkerBuilder.from(activity, SyncDataWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    /** The one SyncDataWorker work WorkManager holds. */
    private static WorkInfo queued(MainActivity activity) {
        try {
            List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("SyncDataWorker").get();
            assertEquals(1, work.size());
            return work.get(0);
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void loginQueuesTheWorkerWhichSyncsOnlyAfterTheCutOff() throws Exception {
        MainActivity activity = login(0);
        assertEquals(WorkInfo.State.ENQUEUED, queued(activity).getState());

        int logged = StubServer.logText().length();
        assertEquals(Result.failure(), runWorker(activity, 10));
        assertEquals(logged, StubServer.logText().length());

        assertEquals(Result.success(), runWorker(activity, 30));
        // The automatic ("A") sync pulled from the server.
        assertTrue(StubServer.logText().substring(logged).contains("pullCompleteData?user=29-700001&vNo=74&syncIdentifier=A-"));
    }

    @Test
    public void backgroundSyncOnTheNewEngineEndsWithoutACrash() throws Exception {
        MainActivity activity = login(1);
        int generation = queued(activity).getGeneration();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            int logged = StubServer.logText().length();
            assertEquals(Result.success(), runWorker(activity, 30));
            // The sync's end stores the configuration it fetched and schedules the worker from it again.
            Seed.until(() -> crash[0] != null || generation < queued(activity).getGeneration());
            assertNull(crash[0]);
            assertTrue(StubServer.logText().substring(logged).contains("incremental/pull?syncType=3&syncMode=A"));
            assertEquals(generation + 1, queued(activity).getGeneration());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
