package org.daldanex.ncd.base.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.common.ormlite.help_tickets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppHelper;
import server.StubServer;
import sync.StandIn;

/** Job 38: InternetService sends the stored help tickets to the server's ticket store and clears them once it answers OK. */
@RunWith(RobolectricTestRunner.class)
public class HelpTicketsTest {

    @After
    public void tearDown() {
        System.clearProperty("ncd.server");
    }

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
        ticket(tickets, "h1", "{\"issue\":\"Sync fails\",\"phone\":\"9800000011\"}");
        ticket(tickets, "h2", "{\"issue\":\"Cannot add village\"}");
        ticket(tickets, "h3", "not json: skipped, yet cleared with the rest");

        Robolectric.buildService(InternetService.class).create().startCommand(0, 1);

        Seed.until(() -> tickets.countOf() == 0);
        assertTrue(StubServer.logText().contains("kept 2 help tickets"));
        assertEquals(0, tickets.countOf());
    }
}
