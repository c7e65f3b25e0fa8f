package org.daldanex.ncd.base.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Date;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.help_tickets;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppHelper;
import server.StubServer;
import sync.StandIn;

/** InternetService sends the stored help tickets to the server's ticket store and clears them once it answers OK. */
@RunWith(RobolectricTestRunner.class)
public class HelpTicketsTest {

    @After
    public void tearDown() {
        System.clearProperty("ncd.server");
    }

    /**
     * Builds one ticket with the current time and the subcenter from AppHelper; DAO create inserts
     * it as a row.
     */
    private static void ticket(RuntimeExceptionDao<help_tickets, Integer> dao, String id, String message) {
        help_tickets ticket = new help_tickets();
        ticket.setId(id);
        ticket.setCreated_time(new Date());
        ticket.setSubcenter_id(AppHelper.getSubcenter());
        ticket.setMessage(message);
        dao.create(ticket);
    }

    @Test
    public void storedTicketsAreSavedOnTheServerAndCleared() throws Exception {
        System.setProperty("ncd.server", StandIn.url());
        MainActivity activity = Seed.loggedIn("29-700001", 4);
        RuntimeExceptionDao<help_tickets, Integer> tickets = activity.getDatabaseHelper().getHelpTicketsTableRuntimeExceptionDao();
        // Three tickets are stored: two with JSON messages and one that is not JSON. The test
        // expects the two JSON ones to be sent and deleted, so the count falls from 3 to 1.
        ticket(tickets, "h1", "{\"issue\":\"Sync fails\",\"phone\":\"9800000011\"}");
        ticket(tickets, "h2", "{\"issue\":\"Cannot add village\"}");
        ticket(tickets, "h3", "not json: not sent, so kept");

        // Calls onStartCommand with flags 0 and start id 1; the sending finishes asynchronously,
        // so the result is polled instead of checked at once.
        Robolectric.buildService(InternetService.class).create().startCommand(0, 1);

        Seed.until(() -> tickets.countOf() == 1);
        assertTrue(StubServer.logText().contains("kept 2 help tickets"));
        // The ticket left over must be the one with the non-JSON message.
        assertEquals("h3", tickets.queryForAll().get(0).getId());
    }

    /** Screen 19 refuses a request without its subject, then stores the chosen one and InternetService sends it. */
    @Test
    public void helpScreenSendsTheChosenSubjectAndDescription() throws Exception {
        System.setProperty("ncd.server", StandIn.url());
        MainActivity activity = Seed.loggedIn("29-700001", 4);
        RuntimeExceptionDao<help_tickets, Integer> tickets = activity.getDatabaseHelper().getHelpTicketsTableRuntimeExceptionDao();
        activity.navigateTo(19, null);
        ShadowLooper.idleMainLooper();
        // Submitting before a subject is chosen must show the choose-subject toast and store
        // nothing.
        activity.findViewById(R.id.help_support_submit).performClick();
        assertEquals(activity.getString(R.string.help_support_choose), ShadowToast.getTextOfLatestToast());
        assertEquals(0, tickets.countOf());

        ListView subjects = activity.findViewById(R.id.help_support_list);
        // Measuring and laying out the ListView makes it build its child rows; without this,
        // getChildCount is 0 and no radio button could be checked.
        subjects.measure(0, 0);
        subjects.layout(0, 0, 480, 800);
        // Checks the radio button of the row whose label reads "Sync".
        for (int i = 0; i < subjects.getChildCount(); i++) {
            if ("Sync".contentEquals(((TextView) subjects.getChildAt(i).findViewById(R.id.textview_help_support)).getText())) {
                ((RadioButton) subjects.getChildAt(i).findViewById(R.id.rdbtn_help_support)).setChecked(true);
            }
        }
        ((EditText) activity.findViewById(R.id.help_support_description)).setText("Sync stops at 40%");
        activity.findViewById(R.id.help_support_submit).performClick();
        // The submit stores one ticket whose message is JSON; the test expects help_support_id
        // 3302 for the Sync subject.
        help_tickets sent = tickets.queryForAll().get(0);
        assertEquals(3302, new JSONObject(sent.getMessage()).getInt("help_support_id"));

        // Builds InternetService with the intent that the submit used to start it, so the service
        // runs as the screen asked.
        Robolectric.buildService(InternetService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The single ticket is expected to be deleted after sending, which brings the count to 0.
        Seed.until(() -> tickets.countOf() == 0);
        assertTrue(StubServer.logText().contains("kept 1 help tickets"));
    }
}
