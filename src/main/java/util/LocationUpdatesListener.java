/*
 * Only onLocationChanged stores anything; the other callbacks are empty. getLastLocation returns
 * whatever fix was stored last.
 */
package util;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Receives location updates and keeps the latest fix.
 */
public class LocationUpdatesListener implements LocationListener {

    /**
     * Null until the first update arrives; each update replaces it.
     */
    private Location lastLocation;

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
