/*
 * Shows a Google map with a single pin marking where a recording was made, and keeps that position
 * in the recorder activity's settings dictionary under the keys "lat", "long" and "gpsDrop". The
 * fragment builds a MapView in onCreateView and receives the GoogleMap later in onMapReady. From
 * then on, updateLocationLabel, updateMarker and moveCamera redraw the label, the pin and the
 * camera from the shared latLng and map fields. The location permission is asked for from
 * onMapVisible, and awaitingPermission records whether a grant that arrives in
 * onRequestPermissionsResult should trigger a location refresh. Each of the helpers returns early
 * while the view, map or position is not yet available, so they can be called in any order.
 */
package com.zenvira.whitenoise.recorder;

import android.Manifest;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dd.plist.NSDictionary;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.location.LocationTracker;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.pro.R;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    private static final String LogTag = "MapFragment";

    /**
     * Created in onCreate and used until the fragment is destroyed. onStop cancels any pending
     * refresh, and updateMarker passes it each new pin position.
     */
    private LocationTracker locationTracker = null;
    private MapView mapView = null;
    private GoogleMap map;
    /**
     * The pin position. It is package-private, so other classes in this package can read or set
     * it. While it is null, moveCamera and updateMarker do nothing.
     */
    LatLng latLng = null;
    /**
     * Reference point for logGpsUpdate. While it is null, the logged distance stays at -1.
     */
    Location lastLocation = null;
    private float zoom = 12.0f; // closest zoom level to show when moving the camera to a particular position
    private boolean autoZoom = true; // when true, the camera zooms in to the default zoom level when moving to a location
    boolean gpsDrop = false; // true if pin is currently dropped by GPS, false if user edited it
    /**
     * Set only by requestLocationPermission and cleared once a grant has triggered the refresh.
     */
    private boolean awaitingPermission = false; // true if location should be refreshed once the user grants permission to use location services

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize the map
        MapsInitializer.initialize(getActivity());

        // Init location tracking component
        locationTracker = new LocationTracker(getActivity());
        // The listener is registered before any refreshLocation call in onStart or onMapReady can
        // run.
        locationTracker.setLocationUpdateListener(new LocationUpdateHandler(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.recorder_map, container, false);

        // setup custom label editor stuff
        AutoResizeTextView tipLabel = root.findViewById(R.id.TipLabel);
        tipLabel.setMinTextSize(12.0f);

        // map view...
        mapView = root.findViewById(R.id.MapView);
        // MapView must receive the fragment's lifecycle calls, which is why onPause, onResume,
        // onLowMemory, onSaveInstanceState and the destroy callbacks all forward to it.
        mapView.onCreate(savedInstanceState);
        // onMapReady runs later, so the map is not yet available when the check below runs on a
        // freshly created view.
        mapView.getMapAsync(this);

        RelativeLayout labelContainer = root.findViewById(R.id.LabelContainer);
        TextView locationLabel = root.findViewById(R.id.LocationLabel);

        // The label starts out hidden, showing the "unavailable" text. It stays that way until
        // onMapReady calls updateLocationLabel with a map.
        if(map == null) {
            labelContainer.setVisibility(View.INVISIBLE);
            locationLabel.setText(R.string.error_recorder_location_unavailable);
        }

        Button backButton = root.findViewById(R.id.BackButton);
        backButton.setOnClickListener(new MapBackClickHandler(this));

        Button nextButton = root.findViewById(R.id.NextButton);
        nextButton.setOnClickListener(new MapNextClickHandler(this));

        String title = getString(R.string.recorder_map_title);
        TextView titleLabel = root.findViewById(R.id.TitleLabel);
        titleLabel.setText(title);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mapView != null) {
            // mapView and map are nulled here, so onDestroy skips a second destroy and later
            // redraws return early once the view is gone.
            mapView.onDestroy();
            mapView = null;
        }
        map = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the one passed in requestLocationPermission. Only the first permission
        // and its result are inspected.
        if(requestCode == 1 && permissions.length > 0 && grantResults.length > 0) {
            final String permission = permissions[0];
            final int grantResult = grantResults[0];
            if(permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if(grantResult != PackageManager.PERMISSION_GRANTED) {
                    Log.d(LogTag, "Permission to retrieve location denied. Nothing left to do...");
                }
                else {
                    Log.d(LogTag, "Permission to retrieve location granted. Refreshing location tracker.");
                    // A grant only refreshes the location if the request was made with canRefresh
                    // set. Otherwise the user is simply left with permission granted.
                    if(awaitingPermission) {
                        awaitingPermission = false;
                        refreshLocation(false);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final String recPath  = Utils.getDataDirWithFile(getActivity(), "recording.wnd");
        Log.d(LogTag, "MapFragment started. Recording exists= " + Utils.fileExists(recPath));

        RecorderActivity recActivity = (RecorderActivity) getActivity();
        // The settings dictionary is owned by the activity. This fragment reads and writes the
        // location keys in it directly.
        NSDictionary plist = recActivity.getSettings();
        if(recActivity.isSavedRecording()) {
            // Editing existing recording.
            gpsDrop = DictionaryObject.getBoolForKey(plist, "gpsDrop", false);
            final double lat = DictionaryObject.getDoubleForKey(plist, "lat", 0);
            final double lng = DictionaryObject.getDoubleForKey(plist, "long", 0);
            // A coordinate of exactly 0 counts as "no saved location". For example, lat 51.5 with
            // long 0 goes to refreshLocation instead of being restored.
            if(lat != 0 && lng != 0) {
                // this fragment is responsible for saving location, so we have to load it when we detect an existing recording from disk.
                latLng = new LatLng(lat, lng);
                updateLocationLabel();
            }
            else {
                // With the false flag, this refresh never prompts for permission. Without
                // permission it does nothing.
                refreshLocation(false);
            }
        }
        else if(map != null) {
            // New recording with map available
            refreshLocation(false);
        }

        // Before onMapReady has run, the marker and camera calls return early because map is still
        // null. onMapReady repeats all three calls once the map exists.
        updateLocationLabel();
        updateMarker();
        moveCamera(false);

        TMAnalytics.setCurrentScreen("Recorder: Map");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a pending location refresh while the fragment is not visible.
        locationTracker.cancelRefresh();
    }

    /**
     * Centers the map on latLng, animated or instantly.
     */
    final void moveCamera(boolean animated) {
        if (mapView == null || latLng == null) {
            return;
        }

        if(map == null) {
            return;
        }

        final float currZoom = map.getCameraPosition().zoom;
        // The default zoom is applied only when the view is not already closer than it. With zoom
        // at 12, a current zoom of 15 only pans the camera, while a current zoom of 5 pans and
        // zooms to 12.
        if (currZoom > zoom || !autoZoom) {
            // current zoom is already closer than the default zoom level, or auto zoom is disabled
            CameraUpdate update = CameraUpdateFactory.newLatLng(latLng);
            if (animated) {
                map.animateCamera(update);
            }
            else {
                map.moveCamera(update);
            }
        }
        else {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
            if (animated) {
                map.animateCamera(update);
            }
            else {
                map.moveCamera(update);
            }
        }
    }

    final void logGpsUpdate() {
        // -1 marks "no distance". It is kept when either the previous location or the pin is
        // missing.
        double distance = -1.0f;

        if (lastLocation != null && latLng != null) {
            // Now measure the distance from the previous location if available
            // For GPS updates this value will be small, for a user simply moving the marker on the map it will be larger.
            Location l2 = new Location(lastLocation);
            l2.setLatitude(latLng.latitude);
            l2.setLongitude(latLng.longitude);
            distance = lastLocation.distanceTo(l2);
        }

        RecorderActivity recActivity = (RecorderActivity) getActivity();
        NSDictionary plist = recActivity.getSettings();
        plist.put("gpsDistance", Double.valueOf(distance));

        // The cast drops the fraction, so 37.8 meters is logged as 37 and the -1 marker stays -1.
        TMAnalytics.logEvent("recorder", "gps_update", (long)distance);
    }

    final void updateMarker() {
        if (mapView == null || latLng == null) {
            return;
        }

        if(map == null) {
            return;
        }

        // Clearing first leaves the new pin as the only marker on the map.
        map.clear();

        MarkerOptions pinOptions = new MarkerOptions();
        pinOptions.position(latLng);
        pinOptions.title(getString(R.string.recorder_sound_location));
        pinOptions.visible(true);
        pinOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));

        map.addMarker(pinOptions);

        // Each redraw of the pin also passes its coordinates to the location tracker.
        locationTracker.resolveLocation(latLng.latitude, latLng.longitude);
    }

    final void updateLocationLabel() {

        // label container
        View root = getView();
        if(root == null) {
            return;
        }

        RecorderActivity recActivity = (RecorderActivity) getActivity();
        if(recActivity == null) {
            return;
        }

        String location = "";
        RelativeLayout labelContainer = root.findViewById(R.id.LabelContainer);
        TextView locationLabel = root.findViewById(R.id.LocationLabel);

        // Whether the label is shown depends on the map being available, not on latLng. The text
        // comes from the settings, not from the pin.
        if(map != null) {
            NSDictionary plist = recActivity.getSettings();
            String savedLocation = DictionaryObject.getStringForKey(plist, "location");
            double lat = DictionaryObject.getDoubleForKey(plist, "lat",0);
            double lng = DictionaryObject.getDoubleForKey(plist, "long",0);
            // If no place name is saved but both coordinates are non-zero, the coordinates are
            // formatted instead. For example, an empty "location" with lat 40.1 and long -3.2 goes
            // through the error_location_format string. Otherwise the saved name is shown as is.
            if((savedLocation == null || savedLocation.length() <= 0) && lat != 0 && lng != 0) {
                location = String.format(getString(R.string.error_location_format), lat, lng);
            }
            else {
                location = savedLocation;
            }

            labelContainer.setVisibility(View.VISIBLE);
            locationLabel.setVisibility(View.VISIBLE);
            locationLabel.setText(location);
        }
        else {
            labelContainer.setVisibility(View.INVISIBLE);
            locationLabel.setVisibility(View.INVISIBLE);
            locationLabel.setText(R.string.error_recorder_location_unavailable);
        }
    }

    // Looks up a string resource named like the given text (without whitespace), falling back to the text itself.
    private String resolveStringResource(String name) {

        if(name == null || name.length()<=0) {
            return "";
        }

        ContextWrapper context = getActivity();
        // All whitespace is removed before the lookup, so "New York" is looked up as the string
        // resource "NewYork".
        String resName = name.replaceAll("\\s","");
        int resId = getResources().getIdentifier(resName, "string", context.getPackageName());
        // getIdentifier returns 0 when no resource with that name exists.
        if(resId != 0) {
            String resString = getString(resId);
            if(resString != null && resString.length()>0) {
                return resString;
            }
        }

        // Also reached when the resource exists but is empty.
        return name;
    }

    final void saveLocation() {

        if(latLng == null) {
            return;
        }

        final double lat = latLng.latitude;
        final double lng = latLng.longitude;
        // Applies the same zero check as onStart, so a position with a zero coordinate is never
        // written to the settings.
        if(lat == 0 || lng == 0) {
            return;
        }

        RecorderActivity recorderActivity = (RecorderActivity) getActivity();
        if(recorderActivity == null) {
            return;
        }

        NSDictionary plist = recorderActivity.getSettings();
        plist.put("lat", Double.valueOf(lat));
        plist.put("long", Double.valueOf(lng));
        // gpsDrop is stored next to the coordinates, and onStart restores it when an existing
        // recording is edited.
        plist.put("gpsDrop", Boolean.valueOf(gpsDrop));
    }

    /**
     * Only an explicit call may prompt for permission. A non-explicit call without permission
     * leaves the location unchanged.
     */
    private void refreshLocation(boolean explicit) {
        if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Request permission directly
            if (explicit) {
                requestLocationPermission(true);
            }
        }
        else {
            Log.d(LogTag, "Have permission to use location, refreshing...");
            locationTracker.refreshLocation();
        }
    }

    public void onMapVisible() {
        Log.d(LogTag, "Map is visible to the user.");

        // request location permission now that the user is looking at the map,
        // but first get the recorder activity so we know if an existing recording is selected
        RecorderActivity recActivity = (RecorderActivity) getActivity();
        // canRefresh defaults to true when there is no activity. When a saved recording is open it
        // is false, so a later grant does not overwrite the stored position with a fresh fix.
        boolean canRefresh = true;
        if(recActivity != null) {
            canRefresh = !recActivity.isSavedRecording();
        }

        requestLocationPermission(canRefresh);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The else branch handles a null map by showing the "unavailable" label.
        map = googleMap;
        if (map != null) {
            // only register to handle camera moves if map is available
            map.setOnCameraMoveListener(new MapCameraMoveHandler(this));
            map.setOnMapClickListener(new MapClickHandler(this));

            RecorderActivity recActivity = (RecorderActivity) getActivity();
            // Only new recordings get a fresh fix here. Saved ones keep the position that onStart
            // loaded from the settings.
            if (recActivity != null && !recActivity.isSavedRecording()) {
                // New recording with map available
                refreshLocation(false);
            }
            updateLocationLabel();
            updateMarker();
            moveCamera(false);
        }
        else {
            // if map is null indicate the error to the user
            updateLocationLabel();
        }
    }

    // requests the location permission if not yet granted; canRefresh decides whether location is refreshed once it is granted
    private void requestLocationPermission(boolean canRefresh) {
        if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.d(LogTag, "Requesting permission to use location...");
            // The flag must be set before the request so that onRequestPermissionsResult sees it.
            // If the permission is already held, nothing changes.
            awaitingPermission = canRefresh;
            // Request code 1 must match the check in onRequestPermissionsResult, or the grant will
            // not trigger a refresh.
            PermissionUtils.requestPermissionCompat(this, Manifest.permission.ACCESS_FINE_LOCATION, 1, 0, 0);
        }
    }
}
