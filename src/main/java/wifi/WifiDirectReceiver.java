/*
 * Reacts to Wi-Fi Direct broadcasts by asking the P2P manager for fresh data. A peers-changed
 * broadcast triggers a peer request. A connection-changed broadcast that reports a live connection
 * triggers a connection-info request. The manager answers asynchronously through the listener
 * passed with each request, so results reach the screen through those listeners and never through
 * this receiver.
 */
package wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Wi-Fi Direct broadcasts of the transfer screen: a changed peer list is requested and handed to
 * the peer listener; a new connection's info is requested and handed to the connection listener.
 */
public class WifiDirectReceiver extends BroadcastReceiver {

    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final WifiP2pManager.PeerListListener peerListListener;
    private final WifiP2pManager.ConnectionInfoListener connectionInfoListener;

    public WifiDirectReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
                              WifiP2pManager.PeerListListener peerListListener,
                              WifiP2pManager.ConnectionInfoListener connectionInfoListener) {
        this.manager = manager;
        this.channel = channel;
        this.peerListListener = peerListListener;
        this.connectionInfoListener = connectionInfoListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Without a manager there is nothing to ask, and an intent without an action could match
        // neither branch.
        if (manager == null || action == null) {
            return;
        }
        // Any other action falls through both checks and has no effect.
        if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            manager.requestPeers(channel, peerListListener);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // A connection change that reports a disconnect, or that lacks the network-info extra,
            // is ignored and no listener is told.
            if (networkInfo != null && networkInfo.isConnected()) {
                manager.requestConnectionInfo(channel, connectionInfoListener);
            }
        }
    }
}
