package app.sync3;

/**
 * Told by SyncManager (and app.sync4.SyncController) how a sync ended: the status flag, the
 * message, whether to show it, and the config's incremental type.
 */
public interface SyncListener {
    void onSyncResult(boolean status, String message, boolean showPopup, int incrType);
}
