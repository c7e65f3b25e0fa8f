package app.time;

import app.util.SessionUtils;

/**
 * Sync timing: the time since the last sync, compared with the state's auto-sync cut-off (in
 * minutes), and the stamp a finished sync leaves.
 */
public class TimeUtils {

    /** Whole minutes from the earlier epoch time to the later one. */
    public static long getTimeDifference(long fromMillis, long toMillis) {
        return (toMillis - fromMillis) / 60000L;
    }

    public static long difference(long fromMillis, long toMillis) {
        return getTimeDifference(fromMillis, toMillis);
    }

    /** Stamps "lastSyncTime" with now, as the screens read it (epoch milliseconds as text). */
    public static void updateLastSyncTime() {
        SessionUtils.putStringPreference("lastSyncTime", String.valueOf(System.currentTimeMillis()));
    }

    public static void markSyncComplete() {
        updateLastSyncTime();
    }
}
