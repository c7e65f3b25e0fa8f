/*
 * Drives the menu's context help end to end. Each test points the ncd.server system property at a
 * local HTTP server, seeds a content_page row for the current screen and opens help from the menu.
 * It then confirms the offered PDF and waits for the toast that reports the outcome. standIn and
 * the inline HttpServer are the two ways a server is supplied; stop shuts down whichever one a
 * test started and clears the property. askForHomeHelp holds the steps the two HOME tests share.
 */
package app.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.StorageDirsKt;
import server.StubServer;

/** Context help from the menu (menu_video → HomeDialogs.refreshMainMenu → MainActivity.showTutorial). */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * Set only by standIn; it stays null in the test that serves media itself, which is why stop
     * checks it.
     */
    private StubServer server;
    /**
     * Set only by the 19-byte test; stop shuts it down with no delay.
     */
    private HttpServer media;

    @After
    public void stop() {
        // The property is cleared before any server is stopped, so a later test never inherits
        // this test's URL even if stopping throws.
        System.clearProperty("ncd.server");
        if (server != null) server.stop();
        if (media != null) media.stop(0);
    }

    /** A stand-in whose media folder holds the given file. */
    private void standIn(String mediaFile) throws Exception {
        Path dir = Files.createTempDirectory("media");
        Files.copy(Paths.get("stubs/server/seed.json"), dir.resolve("seed.json"));
        // Only mediaFile is written into the media folder, so a test can request a name that is
        // not there.
        Files.createDirectories(dir.resolve("media"));
        Files.write(dir.resolve("media").resolve(mediaFile), "%PDF-1.4 help".getBytes("UTF-8"));
        // Port 0 lets the system pick a free port; server.url() then carries the real one.
        server = StubServer.start(0, dir.resolve("seed.json"));
        System.setProperty("ncd.server", server.url());
    }

    /** On a patient tab (below 50) help offers three options; the IEC one downloads <name>_IEC.pdf from the media host. */
    @Test
    public void patientTabOffersIecGuideAndDownloadsIt() throws Exception {
        standIn("Profile_help_IEC.pdf");
        MainActivity activity = Seed.anm();
        Seed.openPatient(activity, null);
        activity.findViewById(R.id.care_area_general).performClick();
        int tab = PatientLandingFragment.getSelectedTab();
        // The three-option dialog needs a tab below 50, so the tab is checked before the row keyed
        // on it is seeded.
        assertTrue("tab " + tab, tab < 50);
        // screen_num equals the selected tab, so this page is the one help finds for the open
        // screen.
        Seed.row(activity.getDatabaseHelper().getdbInstance(), "content_page", "id", "p9", "category", "IEC",
                "name", "Profile_help", "file_type", "pdf", "lang", "en", "screen_num", tab, "state_id", 29, "status", "active");

        shadowOf(activity).clickMenuItem(R.id.menu_video);
        // The options dialog is a plain Dialog, not an AlertDialog, so it is fetched through
        // ShadowDialog.
        Dialog options = ShadowDialog.getLatestDialog();
        Seed.tap(options.findViewById(R.id.imageview_general_cancer_registration));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The title is name plus file_type, without the _IEC suffix that the saved file name
        // carries.
        assertEquals("Profile_help.pdf", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File saved = new File(StorageDirsKt.getMediaDir(activity), "Profile_help_IEC.pdf");
        String downloaded = activity.getString(R.string.downloaded);
        // The download finishes after the click returns, so the test waits for the downloaded
        // toast before asserting.
        Seed.until(() -> downloaded.equals(ShadowToast.getTextOfLatestToast()));
        // The request log shows the IEC name (name + _IEC + .pdf) was requested, not the title
        // shown in the dialog.
        assertTrue(StubServer.logText(), StubServer.logText().contains("videoName=Profile_help_IEC.pdf"));
        assertTrue(saved.exists());
        assertEquals(downloaded, ShadowToast.getTextOfLatestToast());
    }

    /** On HOME (tutorialId 71) help goes straight to the Application Help PDF; a file the host lacks is reported unavailable. */
    @Test
    public void homeOpensApplicationHelpPdf() throws Exception {
        // Only other.pdf exists, so the Home_help.pdf request finds nothing and the unavailable
        // toast is expected.
        standIn("other.pdf");
        MainActivity activity = Seed.anm();
        AlertDialog ask = askForHomeHelp(activity);
        assertEquals("Home_help.pdf", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String unavailable = activity.getString(R.string.file_unavailable);
        Seed.until(() -> unavailable.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StubServer.logText(), StubServer.logText().contains("videoName=Home_help.pdf"));
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
    }

    /** A download whose last read happens to be 19 bytes long is kept; only a 19-byte reply in all means "not available". */
    @Test
    public void downloadEndingInA19ByteReadIsKept() throws Exception {
        MainActivity activity = Seed.anm();
        media = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The declared length is 4096 + 19 = 4115 bytes, sent in two writes with a pause, so the
        // client's last read holds just the trailing 19 bytes while the whole body is far larger.
        media.createContext("/getVideo", call -> {
            call.sendResponseHeaders(200, 4096 + 19);
            try (OutputStream body = call.getResponseBody()) {
                body.write(new byte[4096]);
                // Flushing pushes the first 4096 bytes out before the pause, so they arrive as a
                // separate read.
                body.flush();
                Thread.sleep(300);
                body.write(new byte[19]); // the rest, read alone after the pause
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped in one.
                throw new java.io.IOException(e);
            }
        });
        media.start();
        // ncd.server points straight at this handler, which answers /getVideo.
        System.setProperty("ncd.server", "http://127.0.0.1:" + media.getAddress().getPort());
        askForHomeHelp(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String downloaded = activity.getString(R.string.downloaded), unavailable = activity.getString(R.string.file_unavailable);
        // The test waits for either toast so the assertion below reports which outcome happened,
        // rather than waiting only for the expected one.
        Seed.until(() -> downloaded.equals(ShadowToast.getTextOfLatestToast()) || unavailable.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(downloaded, ShadowToast.getTextOfLatestToast());
    }

    /** On HOME, with its Application Help page listed, help from the menu: the dialog that offers the PDF. */
    private static AlertDialog askForHomeHelp(MainActivity activity) {
        // HOME carries tutorialId 71, the screen_num the row below uses.
        activity.navigateTo(MainActivity.HOME, null);
        // Idling the main looper lets the navigation finish, so the menu click is handled on HOME.
        ShadowLooper.idleMainLooper();
        // With category Application Help, help opens this PDF's dialog directly, with no options
        // dialog in between.
        Seed.row(activity.getDatabaseHelper().getdbInstance(), "content_page", "id", "p9", "category", "Application Help",
                "name", "Home_help", "file_type", "pdf", "lang", "en", "screen_num", 71, "state_id", 29, "status", "active");
        shadowOf(activity).clickMenuItem(R.id.menu_video);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
