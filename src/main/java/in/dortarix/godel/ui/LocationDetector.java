/*
 * Reads the newest cached fix across the enabled location providers into a JSON object with
 * latitude, longitude and time. The object is empty when coarse location permission is not granted
 * or when no provider has a fix. No new location request is made. getInstance lazily creates one
 * shared instance, and reset drops it so that the next getInstance builds a new one.
 */
package in.dortarix.godel.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's last known location for the session's tracking, when the app may read it.
 */
public class LocationDetector {
    private static LocationDetector instance;

    public static synchronized LocationDetector getInstance() {
        if (instance == null) {
            instance = new LocationDetector();
        }
        return instance;
    }

    public void reset() {
        synchronized (LocationDetector.class) {
            instance = null;
        }
    }

    public JSONObject getLocation(Context context) {
        JSONObject json = new JSONObject();
        // Only coarse permission is checked. Without it the empty object is returned, so callers
        // must treat absent keys as no location.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return json;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers. The fix with the greatest getTime wins,
        // so fixes stamped 1000 and 2500 yield the 2500 one.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        try {
            // With no fix at all, the object stays empty, as it does without permission.
            if (best != null) {
                json.put("latitude", best.getLatitude()).put("longitude", best.getLongitude()).put("time", best.getTime());
            }
        } catch (JSONException e) {
            // only non-finite numbers throw
        }
        return json;
    }
}
