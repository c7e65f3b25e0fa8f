package org.daldanex.ncd.base_asha.autosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestWorkerBuilder;

import java.util.concurrent.Executors;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.SessionUtils;
import server.StubServer;
import sync.StandIn;

/** Job 54: the background sync worker syncs with the server only once the configured cut-off has passed since the last sync. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {

    @After
    public void tearDown() {
        System.clearProperty("ncd.server");
    }

    @Test
    public void workerSyncsOnlyAfterTheCutOff() throws Exception {
        System.setProperty("ncd.server", StandIn.url());
        MainActivity activity = Seed.loggedIn("29-700001", 4);
        SessionUtils.putIntPreference("state_auto_sync_cut_off_time", 60);
        SessionUtils.putStringPreference("lastSyncSuccessTime", String.valueOf(System.currentTimeMillis() - 30 * 60000L));
        int logged = StubServer.logText().length();
        assertEquals(Result.failure(), TestWorkerBuilder.from(activity, SyncDataWorker.class, Executors.newSingleThreadExecutor()).build().doWork());
        assertEquals(logged, StubServer.logText().length());

        SessionUtils.putStringPreference("lastSyncSuccessTime", String.valueOf(System.currentTimeMillis() - 90 * 60000L));
        assertEquals(Result.success(), TestWorkerBuilder.from(activity, SyncDataWorker.class, Executors.newSingleThreadExecutor()).build().doWork());
        // The automatic ("A") sync pulled from the server.
        assertTrue(StubServer.logText().substring(logged).contains("pullCompleteData?user=29-700001&vNo=74&syncIdentifier=A-"));
    }
}
