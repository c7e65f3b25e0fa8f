package app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import wifi.WifiDirectReceiver;

@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {

    /**
     * Data Transfer from the options menu opens screen 59; refresh listens for the peer list, which
     * lists the peers; once connected as group owner, Send writes the individuals as JSON to the peer's socket
     * (on localhost) and what the peer writes back is shown. Discovery itself (discoverPeers, requestPeers)
     * needs the device's radio, which Robolectric's Wi-Fi P2P shadow lacks: the test hands the peer list over.
     */
    @Test
    public void transferFromMenuSendsIndividuals() throws Exception {
        MainActivity activity = Seed.loggedIn("29-700002", 9);
        WifiTransferFragment screen = openWithPeer(activity);
        Socket other = connectAsGroupOwner(activity, screen);
        try {
            Seed.until(() -> screen.connectedThread != null);
            activity.findViewById(R.id.send).performClick();
            ShadowLooper.idleMainLooper();
            JsonArray individuals = readIndividuals(other);
            assertEquals(2, individuals.size());
            assertEquals("Sita", individuals.get(0).getAsJsonObject().get("name").getAsString());
            assertEquals("I2", individuals.get(1).getAsJsonObject().get("id").getAsString());

            other.getOutputStream().write("[{\"id\":\"I9\"}]".getBytes("UTF-8"));
            TextView msg = activity.findViewById(R.id.msg);
            Seed.until(() -> msg.getText().length() > 0);
            assertTrue(msg.getText().toString(), msg.getText().toString().endsWith("with Size 13\n[{\"id\":\"I9\"}]"));
        } finally {
            other.close();
            screen.serverSocket.close();
            activity.navigateTo(MainActivity.ASHA_HOME, null); // leaves 59, so its receiver is gone before the next test pauses this activity
        }
    }

    /** Send tapped before any connection exists sends the individuals once the connection is made. */
    @Test
    public void sendTappedBeforeTheConnectionSendsOnceConnected() throws Exception {
        MainActivity activity = Seed.loggedIn("29-700002", 9);
        WifiTransferFragment screen = openWithPeer(activity);
        activity.findViewById(R.id.send).performClick();
        ShadowLooper.idleMainLooper();
        Socket other = connectAsGroupOwner(activity, screen);
        try {
            InputStream in = other.getInputStream();
            Seed.until(() -> { // the send that the connection starts runs on the main looper
                try {
                    return in.available() > 0;
                } catch (java.io.IOException e) {
                    return true;
                }
            });
            assertEquals(2, readIndividuals(other).size());
        } finally {
            other.close();
            screen.serverSocket.close();
            activity.navigateTo(MainActivity.ASHA_HOME, null);
        }
    }

    /** Two individuals, screen 59 opened from the menu, its peer list handed over and Tablet B chosen. */
    private static WifiTransferFragment openWithPeer(MainActivity activity) {
        net.sqlcipher.database.SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        Seed.record(db, "individual", "id", "I1", "name", "Sita", "gender_id", "F", "family_id", "F1", "ind_state", 0, "date_of_birth", "1979-05-01");
        Seed.record(db, "individual", "id", "I2", "name", "Ravi", "gender_id", "M", "family_id", "F1", "ind_state", 0, "date_of_birth", "2006-01-01");
        MenuItem item = activity.optionsMenu.findItem(R.id.menu_data_transfer);
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
        ShadowLooper.idleMainLooper();
        WifiTransferFragment screen = (WifiTransferFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertEquals("Data Transfer", ((TextView) activity.findViewById(R.id.textViewHeader)).getText().toString());

        activity.findViewById(R.id.refresh).performClick();
        long receivers = shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof WifiDirectReceiver
                        && w.intentFilter.hasAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)).count();
        assertEquals(1, receivers);
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Tablet B";
        peer.deviceAddress = "02:00:00:00:00:02";
        ArrayList<WifiP2pDevice> peers = new ArrayList<>();
        peers.add(peer);
        screen.peerListListener.onPeersAvailable(new WifiP2pDeviceList(peers));
        ListView list = activity.findViewById(R.id.list);
        assertEquals("Tablet B", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals("Tablet B", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return screen;
    }

    /** The group forms with this screen as owner, and the peer's socket (on localhost) connects to it. */
    private static Socket connectAsGroupOwner(MainActivity activity, WifiTransferFragment screen) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        shadowOf(screen.p2pManager).setConnectionInfo(screen.p2pChannel, info);
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        ShadowLooper.idleMainLooper();
        Socket other = null;
        for (int i = 0; i < 100 && other == null; i++) {
            try {
                other = new Socket(InetAddress.getLoopbackAddress(), 12345);
            } catch (java.net.ConnectException notYet) {
                Thread.sleep(50);
            }
        }
        assertNotNull("the screen listens on 12345", other);
        return other;
    }

    /** Reads from the peer's socket until what came is a whole JSON array. */
    private static JsonArray readIndividuals(Socket other) throws Exception {
        other.setSoTimeout(10000);
        InputStream in = other.getInputStream();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        while (true) {
            byte[] buf = new byte[4096];
            sent.write(buf, 0, in.read(buf));
            try {
                return JsonParser.parseString(sent.toString("UTF-8")).getAsJsonArray();
            } catch (RuntimeException partial) {
                // more to come
            }
        }
    }
}
