package analytics;

import android.util.Log;

/**
 * Records telemetry events, each a JSON string built by TelemetryEncoder.buildTelemetryJson, in
 * the device log under the tag "Analytics".
 */
public class Analytics {
    public static final Analytics instance = new Analytics();

    private Analytics() {
    }

    public void track(String telemetryJson) {
        Log.i("Analytics", telemetryJson);
    }
}
