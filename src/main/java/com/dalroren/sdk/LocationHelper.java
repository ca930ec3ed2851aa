/*
 * Wraps the system LocationManager to get a device position and report it as JSON. getLocation
 * registers this object for network and GPS updates, reads last known fixes, and caches latitude
 * and longitude. onLocationChanged later replaces only mLocation, so the getters and
 * getLocationAsJson report the values cached by the last getLocation call. Call
 * removeLocationListener to stop the updates that getLocation starts.
 */
package com.dalroren.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper implements LocationListener {

    private static final String TAG = LocationHelper.class.getSimpleName();

    private Context mContext;
    /**
     * Cached coordinates, 0.0 until getLocation reads a fix.
     */
    private double mLatitude;
    private double mLongitude;
    private Location mLocation;
    private LocationManager mLocationManager;

    // flag for GPS status
    private boolean isGPSEnabled;

    // flag for network status
    private boolean isNetworkEnabled;

    public LocationHelper(Context context) {
        this.mContext = context;

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void removeLocationListener() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(LocationHelper.this);
        }
    }


    /**
     * Returns null whenever the GPS provider is disabled, even if the network provider is on.
     * Otherwise it returns the most accurate last known fix among enabled providers, or null if
     * none has one. These calls need location permission, which the platform enforces with a
     * SecurityException.
     */
    public Location getLocation() {
        // getting GPS status
        isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // getting network status
        isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGPSEnabled == false) {
            // GPS provider is not enabled
            return null;
        } else {
            if (isNetworkEnabled) {
                mLocation = null;
                // Requests updates at most every 1 ms and every 1 m of movement, delivered to
                // onLocationChanged; the calling thread needs a Looper.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, this);
                Log.d("Network", "Network");
            }
            if (mLocationManager != null) {
                // Read right away so coordinates are cached before any update arrives; the GPS
                // branch below may replace them.
                mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (mLocation != null) {
                    mLatitude = mLocation.getLatitude();
                    mLongitude = mLocation.getLongitude();
                }
            }
            // if GPS Enabled get lat/long using GPS Services
            if (isGPSEnabled) {
                mLocation = null;
                if (mLocation == null) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
                    Log.d("GPS Enabled", "GPS Enabled");

                    if (mLocationManager != null) {
                        mLocation = getLastKnownLocation();
                        if (mLocation != null) {
                            mLatitude = mLocation.getLatitude();
                            mLongitude = mLocation.getLongitude();
                        }
                    }
                }

            }
        }

        return mLocation;
    }
    /**
     * Picks the fix with the smallest accuracy radius, in meters, among enabled providers that
     * have one. Fixes of 20 m and 5 m give the 5 m one.
     */
    private Location getLastKnownLocation() {
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        if (bestLocation == null) {
            return null;
        }
        return bestLocation;
    }

    public double getLatitude(){
        // return latitude
        return this.mLatitude;
    }

    public double getLongitude(){
        // return longitude
        return this.mLongitude;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.mLocation = location;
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

    /**
     * Coordinates go in as strings under lat and lng, next to a map image URL for the same point.
     * A JSON error is logged, and the object is returned as filled so far.
     */
    public JSONObject getLocationAsJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("thumb", getThumbnailUrl(mLatitude, mLongitude));
            jsonObject.put("lat", String.valueOf(getLatitude()));
            jsonObject.put("lng", String.valueOf(getLongitude()));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Builds a static map image request with one marker at the point, zoom level 16 and a 320 by
     * 320 image.
     */
    public static String getThumbnailUrl(double latitude, double longitude) {
        return new StringBuilder("http://maps.google.com/maps/api/staticmap?markers=").
                append(latitude).append(",").append(longitude).
                append("&zoom=16&size=320x320&sensor=false").toString();
    }
}
