/*
 * Tests that a push message handed to FCMService is stored in fcm_messages, posted as a
 * notification and shown in the message list. Each test builds a RemoteMessage from a Bundle and
 * calls onMessageReceived directly, then reads the activity's database with raw SQL. The first
 * test also opens the list from the options menu and binds its first row. The second sends two
 * messages without the notification title key that share a title and differ only in their ids.
 */
package org.daldanex.ncd.base.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A push message is stored in fcm_messages, notified, and listed newest first on screen 23. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessageTest {

    /**
     * Finds the TextView with the given id inside a bound row and returns its text; an id missing
     * from the row gives a NullPointerException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void receivedMessageIsStoredNotifiedAndListedFirst() throws Exception {
        MainActivity activity = Seed.loggedIn("29-700001", 4);
        // An older row is seeded first so that the list must hold two entries and the new message
        // has a row to be ordered against.
        Seed.row(activity.getDatabaseHelper().getdbInstance(), "fcm_messages", "id", "m-0", "title", "Old notice", "body", "Earlier",
                "received_time", "2024-01-01 10:00:00");
        activity.navigateTo(MainActivity.HOME, null);

        Bundle message = new Bundle();
        // The query below selects by 'm-1', so the stored row's id is expected to come from this
        // message id.
        message.putString("google.message_id", "m-1");
        // The gcm.n.title key gives the RemoteMessage a notification part; the second test leaves
        // it out to send a data-only message.
        message.putString("gcm.n.title", "Camp on Monday");
        message.putString("title", "Camp on Monday");
        message.putString("body", "Screening camp at Amrapur");
        // The asserts follow without waiting, so the row and the notification must already exist
        // when onMessageReceived returns.
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(message));

        try (Cursor c = activity.getDatabaseHelper().getdbInstance().rawQuery(
                "SELECT title, body FROM fcm_messages WHERE id = 'm-1'", null)) {
            // The return of moveToFirst is ignored; with no row, getString throws and the test
            // fails.
            c.moveToFirst();
            assertEquals("Camp on Monday", c.getString(0));
            assertEquals("Screening camp at Amrapur", c.getString(1));
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only this message posts a notification in the test, so the first one is taken.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Camp on Monday", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("channel-01", posted.getChannelId());

        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menu_fcm_messages));
        // Runs the main-looper work queued by the menu action, so the list view and its adapter
        // exist before findViewById.
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.fcm_messages_recycle_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // Nothing lays the RecyclerView out here, so position 0 is created and bound by hand with
        // its own view type.
        RecyclerView.ViewHolder first = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(first, 0);
        assertEquals("Camp on Monday", text(first.itemView, R.id.fcm_title));
        assertEquals("Screening camp at Amrapur", text(first.itemView, R.id.fcm_body));
    }

    /** A data-only message carries no notification part; two with one title are kept apart by their ids. */
    @Test
    public void dataOnlyMessagesAreKeptByTheirIds() throws Exception {
        MainActivity activity = Seed.loggedIn("29-700001", 4);
        // Each message gets a new service instance and differs from the other only in its id.
        for (String id : new String[]{"m-1", "m-2"}) {
            Bundle message = new Bundle();
            message.putString("google.message_id", id);
            message.putString("title", "Camp on Monday");
            message.putString("body", "Screening camp at Amrapur");
            Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(message));
        }

        try (Cursor c = activity.getDatabaseHelper().getdbInstance().rawQuery(
                "SELECT id FROM fcm_messages WHERE title = 'Camp on Monday' ORDER BY id", null)) {
            // A count of 2 shows the second message did not replace the first; ORDER BY id puts
            // m-1 first.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("m-1", c.getString(0));
        }
    }
}
