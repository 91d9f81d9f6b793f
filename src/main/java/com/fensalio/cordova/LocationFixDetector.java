/*
 * Asks the LocationManager for the cached fix of each enabled provider and returns the one with
 * the latest timestamp, or null when none has a fix; no new location request is made.
 */
package com.fensalio.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Picks the newest last-known fix among the enabled location providers.
 */
public class LocationFixDetector {

    /**
     * The caller must already hold a location permission; the lint check is only silenced here.
     */
    @SuppressLint("MissingPermission")
    public Location getBestLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // On equal times the provider listed first keeps its place.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
