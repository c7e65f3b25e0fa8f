/*
 * Receives connectivity broadcasts, works out from the active network whether the device is
 * online, and passes the result to a single listener as a Change.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered for connectivity broadcasts; tells its listener whether the device is now online.
 */
public class ConnectivityMonitor extends BroadcastReceiver {

    public enum State { ONLINE, OFFLINE }

    /** One connectivity change: the state the device is now in. */
    public static class Change {
        private final State state;

        public Change(State state) {
            this.state = state;
        }

        public State getState() {
            return state;
        }
    }

    public interface Listener {
        void onConnectionChanged(Change change);
    }

    private final Context context;
    private Listener listener;

    public ConnectivityMonitor(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        // Uses the context given to the constructor, not the one passed with the broadcast. A
        // missing manager and having no active network both count as OFFLINE.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        State state = info != null && info.isConnected() ? State.ONLINE : State.OFFLINE;
        // With no listener set, the change is dropped.
        if (listener != null) {
            listener.onConnectionChanged(new Change(state));
        }
    }
}
