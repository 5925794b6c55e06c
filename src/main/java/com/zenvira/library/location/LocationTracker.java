/*
 * Gets a device location fix from the network and GPS providers and reverse-geocodes coordinates
 * into an Address, reporting progress to one LocationUpdateListener. Every notification goes
 * through notifyListener, which posts to a Handler bound to the constructing thread's Looper, so
 * callbacks arrive on that thread even when the work ran elsewhere. refreshLocation registers this
 * object for updates, and onLocationChanged completes on the first fix accurate to within 1000 m.
 * resolveLocation runs the system Geocoder, and optionally BackupGeocoder, on a new thread. The
 * two paths share mAddress and mLocation, which cancelRefresh clears.
 */
package com.zenvira.library.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.zenvira.library.Log;

import java.util.List;
import java.util.Locale;

/**
 Resolves coordinates to an address and requests location updates from the network and GPS
 providers. Results are reported to a LocationUpdateListener through a Handler.
 */
public class LocationTracker implements LocationListener {
    public static final String TAG = "LocationTracker";

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 500; // 500 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000; // 1000 milliseconds

    // Used to notify a listener that the location has changed
    public interface LocationUpdateListener {
        /**
         * The address can be null when a lookup completed but found nothing.
         */
        void onLocationResolved(Address address);
        void onRefreshFailed();
        void onRefreshStarted();
        void onRefreshCancelled();
        /**
         * Receives the first fix whose accuracy is 1000 m or better.
         */
        void onRefreshCompleted(Location location);
    }

    private Context mContext = null;
    private Address mAddress = null;
    private Location mLocation = null;
    private LocationManager mLocationManager = null;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper;
     * constructing on a thread without one throws.
     */
    private Handler mUpdateHandler = new Handler();
    private LocationUpdateListener mListener;

    private void notifyListener(final String reason) {
        if (mListener == null) return;

        mUpdateHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because the listener can be replaced or cleared between the post
                // and the run.
                if (mListener == null) return;

                if (reason.equalsIgnoreCase("failed")) {
                    mListener.onRefreshFailed();

                } else if (reason.equals("resolved")) {
                    // mAddress and mLocation are read when this runs, not when it was posted, so a
                    // cancelRefresh in between delivers null.
                    mListener.onLocationResolved(mAddress);

                } else if (reason.equals("completed")) {
                    mListener.onRefreshCompleted(mLocation);

                } else if (reason.equalsIgnoreCase("started")) {
                    mListener.onRefreshStarted();

                } else if (reason.equalsIgnoreCase("cancelled")) {
                    mListener.onRefreshCancelled();
                }
            }
        });

    }

    private boolean refreshAddress(double latitude, double longitude, boolean alwaysTry) {
        // Example: with no platform Geocoder this returns false, and then the web lookup is tried
        // only if alwaysTry is set; otherwise the whole refresh fails.
        if (trySystemRefresh(latitude, longitude)) {
            return true;
        }

        if (alwaysTry && tryBackupRefresh(latitude, longitude)) {
            return true;
        }

        return false;
    }

    private boolean tryBackupRefresh(double latitude, double longitude) {
        try {
            Log.d(TAG, "Attempting to resolve location with backup Geocoder");
            List<Address> addressList = BackupGeocoder.getStringFromLocation(latitude, longitude);
            if (addressList.size() > 0) {
                mAddress = addressList.get(0);
                return true;
            }

            // A lookup that completes with no results still counts as success, with mAddress left
            // null.
            mAddress = null;
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to look up address using backup geocoder: " + ex.getMessage());
        }

        return false;
    }

    private boolean trySystemRefresh(double latitude, double longitude) {
        if (!Geocoder.isPresent()) {
            Log.e(TAG, "Failed to look up address for location: Geocoder is not present.");
            return false;
        }

        try {
            Log.d(TAG, "Attempting to resolve location with system Geocoder");
            Geocoder geo = new Geocoder(mContext, Locale.getDefault());
            // Asks for at most one result; this call blocks, so resolveLocation makes it from a
            // worker thread.
            List<Address> addressList = geo.getFromLocation(latitude, longitude, 1);
            if (addressList.size() > 0) {
                mAddress = addressList.get(0);
                return true;
            }

            mAddress = null;
            return true;

        } catch (Exception ex) {
            Log.d(TAG, "Failed to look up address using system geocoder: " + ex.getMessage());
            mAddress = null;

        }

        return false;
    }

    public LocationTracker(Context context) {
        // Keeps the application context, so the tracker does not hold on to the Activity or
        // Service it was given.
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void cancelRefresh() {
        notifyListener("cancelled");
        // Removes this listener from every provider it was registered with.
        mLocationManager.removeUpdates(LocationTracker.this);
        mLocation = null;
        mAddress = null;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        float accuracy = newLocation.getAccuracy();
        // Example: a 1500 m fix is ignored and updates continue, while a 30 m fix is stored and
        // ends updates from both providers.
        if (accuracy <= 1000) {
            mLocation = newLocation;
            notifyListener("completed");
            mLocationManager.removeUpdates(LocationTracker.this);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "Provider Disabled: " + provider);
        // Disabling either provider cancels the whole refresh, including updates from the other
        // provider.
        cancelRefresh();
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "Provider Enabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "Status Changed. Provider=" + provider + " status=" + status + " extras=" + extras);
    }

    public void refreshLocation() {
        try {
            boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, only a log line is written and the listener hears nothing.
            if (!isGPSEnabled && !isNetworkEnabled) {
                Log.d(TAG,"Failed to refresh location, no network provider enabled.");
            } else {

                boolean started = false;
                // Network is registered before GPS; both can be active at once, and whichever
                // first delivers an accurate enough fix completes the refresh.
                if (isNetworkEnabled) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, LocationTracker.this);
                    Log.d(TAG, "Network requesting location updates");
                    started = true;
                }

                if (isGPSEnabled) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, LocationTracker.this);
                    Log.d(TAG, "GPS requesting location updates");
                    started = true;
                }

                if (started) {
                    notifyListener("started");
                } else {
                    Log.d(TAG, "Failed to start location updates.");
                    notifyListener("failed");
                }
            }

        } catch (Exception e) {
            // Failures such as a missing location permission are only logged, and the listener is
            // not notified.
            Log.e(TAG, "Exception refreshing location: " + e.getMessage());
        }
    }

    public void resolveLocation(double lat, double lng) {
        resolveLocation(lat, lng, true);
    }

    public void resolveLocation(final double lat, final double lng, final boolean tryBackup) {
        Log.d(TAG, "Resolving location");
        // Posted before the worker starts, so started is always queued ahead of resolved or
        // failed.
        notifyListener("started");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With tryBackup false, the lookup is limited to the platform Geocoder.
                if (refreshAddress(lat, lng, tryBackup)) {
                    notifyListener("resolved");
                } else {
                    notifyListener("failed");
                }
            }
        }).start();
    }

    public void setLocationUpdateListener(LocationUpdateListener listener) {
        // Passing null stops further callbacks, including ones already posted.
        mListener = listener;
    }
}
