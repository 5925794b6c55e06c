/*
 * Shows the recorder's map page, where the sound's location is picked. The point is stored in the
 * hosting RecorderActivity's metadata and turned into an address label. A point comes from the
 * first completed LocationTracker refresh, a map tap, a marker drag, or saved metadata when
 * editing. Taps and drags then draw the marker, save lat, long and gpsDrop, move the camera and
 * record the distance from the last GPS fix. Drawing the marker also asks the tracker to resolve
 * an address, whose callback fills city, state, country and location and refreshes the label. The
 * map arrives asynchronously in onMapReady(), so onStart() and onMapReady() each handle the case
 * where the other ran first.
 */
package app.recorder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.location.LocationTracker;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.library.ResourceIds.drawable;
import com.zenvira.whitenoise.library.ResourceIds.id;
import com.zenvira.whitenoise.library.ResourceIds.layout;
import com.zenvira.whitenoise.library.ResourceIds.string;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import plist.DataMap;

public class RecorderMapFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Created in onCreate(). Its listener drives the spinner, the label and the geocoded metadata,
     * and onStop() cancels any refresh in progress.
     */
    private LocationTracker locationTracker = null;
    private MapView mapView = null;
    /**
     * Null until onMapReady() and again after onDestroyView(); every drawing method checks it
     * first.
     */
    private GoogleMap map;
    /**
     * The marker position. A refresh fills it only while it is null, so a fix never overrides a
     * tapped, dragged or restored point.
     */
    private LatLng selectedPoint = null;
    /**
     * The most recent fix, used as the origin for the gpsDistance value.
     */
    private Location lastLocation = null;
    private final float zoomLevel = 12.0f;
    private final boolean showMarker = true;
    /**
     * True once the user taps or drags. It is restored from "gpsDrop" when editing and saved with
     * each point.
     */
    private boolean gpsDropped = false;
    /**
     * Records whether a later grant should trigger a refresh; it is cleared once used.
     */
    private boolean awaitingPermission = false;

    public static void onUserTapped(RecorderMapFragment fragment, LatLng point) {
        fragment.onMapTapped(point);
    }

    public static void onBackClicked(RecorderMapFragment fragment, View view) {
        fragment.goBack(view);
    }

    public static void onNextClicked(RecorderMapFragment fragment, View view) {
        fragment.goNext(view);
    }

    /**
     * Removes all whitespace and looks up a string resource with that name. Example: "New South
     * Wales" looks up "NewSouthWales". Null or empty input gives "", and a missing or empty
     * resource returns the input unchanged.
     */
    private String lookupAreaString(String value) {
        if (value == null || value.length() == 0)
            return "";

        String name = value.replaceAll("\\s", "");

        int id = Utils.getResourceIdentifier(getActivity(), name, "string");
        if (id != 0) {
            String resource = getString(id);
            if (resource != null && resource.length() != 0)
                return resource;
        }

        return value;
    }

    private void goNext(View view) {
        RecorderActivity activity = (RecorderActivity) getActivity();
        activity.goBack();
    }

    private void goBack(View view) {
        RecorderActivity activity = (RecorderActivity) getActivity();
        activity.goNextPage();
    }

    /**
     * Drawing the marker also starts the address lookup; the point is then saved, the camera
     * animated and the distance recorded.
     */
    private void onMapTapped(LatLng point) {
        Log.d("MapFragment", "User tapped point: " + point);
        gpsDropped = true;
        selectedPoint = point;

        placeMarkerOnMap();
        saveSelectedPoint();
        moveCamera(true);
        logGpsDistance();
    }

    /**
     * With the permission it refreshes the tracker. Without it, a request is made only when
     * updateOnFailure is true, and that request is flagged so the grant triggers a refresh.
     */
    private void requestLocationIfPermitted(boolean updateOnFailure) {
        if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (updateOnFailure)
                requestLocationPermission(true);
            return;
        }
        Log.d("MapFragment", "Have permission to use location, refreshing...");
        locationTracker.refreshLocation();
    }

    /**
     * Reads the label from metadata rather than from the tracker, so it shows whatever
     * onLocationResolved() or a restore last stored. With no map it hides the label and sets the
     * unavailable text instead.
     */
    private void updateLocationLabel() {
        View view = getView();
        if (view == null)
            return;

        RecorderActivity activity = (RecorderActivity) getActivity();
        if (activity == null)
            return;

        RelativeLayout labelContainer = view.findViewById(id.LabelContainer);
        TextView locationText = view.findViewById(id.LocationLabel);

        if (map != null) {
            DataMap metadata = activity.getMetadata();
            String location = DictionaryObject.getStringForKey(metadata, "location");
            double lat = DictionaryObject.getDoubleForKey(metadata, "lat", 0.0);
            double lon = DictionaryObject.getDoubleForKey(metadata, "long", 0.0);

            // Coordinates exactly equal to 0.0 count as unset. With an empty location and non-zero
            // lat and long, the two numbers are shown through the error_location_format resource.
            if ((location == null || location.length() == 0) && lat != 0.0 && lon != 0.0) {
                location = String.format(getString(string.error_location_format), lat, lon);
            }

            labelContainer.setVisibility(View.VISIBLE);
            locationText.setVisibility(View.VISIBLE);
            locationText.setText(location);
        } else {
            labelContainer.setVisibility(View.INVISIBLE);
            locationText.setVisibility(View.INVISIBLE);
            locationText.setText(string.error_recorder_location_unavailable);
        }
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult() checks. The flag is set only when a
     * request is actually made.
     */
    private void requestLocationPermission(boolean onFailure) {
        if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.d("MapFragment", "Requesting permission to use location...");
            awaitingPermission = onFailure;
            PermissionUtils.requestPermissionCompat(this, Manifest.permission.ACCESS_FINE_LOCATION, 1, 0, 0);
        }
    }

    private void saveSelectedPoint() {
        if (selectedPoint == null)
            return;

        double lat = selectedPoint.latitude;
        double lon = selectedPoint.longitude;

        // A point with either coordinate exactly 0.0 is not stored, matching the readers that
        // treat 0.0 as missing.
        if (lat == 0.0 || lon == 0.0)
            return;

        RecorderActivity activity = (RecorderActivity) getActivity();
        if (activity == null)
            return;

        DataMap metadata = activity.getMetadata();
        metadata.put("lat", lat);
        metadata.put("long", lon);
        metadata.put("gpsDrop", gpsDropped);
    }

    private void moveCamera(boolean animate) {
        if (mapView == null || selectedPoint == null || map == null)
            return;

        // Zoom in to the default level only when the map is zoomed out further
        if (map.getCameraPosition().zoom <= zoomLevel) {
            // Example: at zoom 5 the camera moves to the point at zoom 12; at zoom 15 it only
            // recenters and keeps 15. The <= test includes 12.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(selectedPoint, zoomLevel);
            if (animate)
                map.animateCamera(cameraUpdate);
            else
                map.moveCamera(cameraUpdate);
        } else {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(selectedPoint);
            if (animate)
                map.animateCamera(cameraUpdate);
            else
                map.moveCamera(cameraUpdate);
        }
    }

    private void logGpsDistance() {
        // Stays -1 when there is no fix or no point. Otherwise it is the distance in metres
        // between the last fix and the point.
        double distance = -1.0;

        if (lastLocation != null && selectedPoint != null) {
            Location location = new Location(lastLocation);
            location.setLatitude(selectedPoint.latitude);
            location.setLongitude(selectedPoint.longitude);

            distance = (double) lastLocation.distanceTo(location);
        }

        ((RecorderActivity) getActivity()).getMetadata().put("gpsDistance", distance);
        // The analytics value is truncated to a whole number, so 153.7 metres is sent as 153.
        TMAnalytics.logEvent("recorder", "gps_update", (long) distance);
    }

    private void placeMarkerOnMap() {
        if (mapView == null || selectedPoint == null || map == null)
            return;

        // Clearing removes every overlay, so at most one marker is ever shown.
        map.clear();

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(selectedPoint);
        markerOptions.title(getString(string.recorder_sound_location));
        // Draggable so onMarkerDragEnd() receives the moved marker.
        markerOptions.draggable(true);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(drawable.pin));

        map.addMarker(markerOptions);
        // The resolved address comes back through the listener's onLocationResolved(), which
        // stores it and hides the spinner.
        locationTracker.resolveLocation(selectedPoint.latitude, selectedPoint.longitude);
    }

    public void onUserVisible() {
        Log.d("MapFragment", "Map is visible to the user.");

        RecorderActivity activity = (RecorderActivity) getActivity();
        boolean requestOnFailure = true;
        if (activity != null)
        {
            // When editing, the permission request does not trigger a refresh on grant. With no
            // activity, it defaults to refreshing.
            requestOnFailure = !activity.isEditing();
        }

        requestLocationPermission(requestOnFailure);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMapClickListener(new ControllerLocationListener(this));
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                Log.d("MapFragment", "Marker drag finished, updating location");
                gpsDropped = true;
                selectedPoint = marker.getPosition();
                placeMarkerOnMap();
                saveSelectedPoint();
                moveCamera(true);
                logGpsDistance();
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }
        });

        // For a new recording, a map that arrives after onStart starts the refresh here.
        RecorderActivity activity = (RecorderActivity) getActivity();
        if (activity != null && !activity.isEditing())
            requestLocationIfPermitted(false);

        // Draws any point set before the map existed, such as one restored in onStart(); with no
        // point these calls return early.
        placeMarkerOnMap();
        moveCamera(false);
        updateLocationLabel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the maps library before the MapView and camera factories are used.
        MapsInitializer.initialize(getActivity());

        locationTracker = new LocationTracker(getActivity());
        locationTracker.setLocationUpdateListener(new LocationTracker.LocationUpdateListener() {
            @Override
            public void onRefreshStarted() {
                // Hides the label and shows the spinner while a fix is pending;
                // onRefreshCancelled() reverses this.
                View view = getView();
                if (view == null)
                    return;

                TextView locationText = view.findViewById(id.LocationLabel);
                locationText.setVisibility(View.INVISIBLE);

                ProgressBar progressBar = view.findViewById(id.MapIndicator);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRefreshCancelled() {
                View view = getView();
                if (view == null)
                    return;

                TextView locationText = view.findViewById(id.LocationLabel);
                locationText.setVisibility(View.VISIBLE);

                ProgressBar progressBar = view.findViewById(id.MapIndicator);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onRefreshCompleted(Location location) {
                if (location == null)
                    return;

                lastLocation = location;

                // Only the first fix sets the point. lastLocation is still updated, so later
                // distances use the newest fix.
                if (selectedPoint == null) {
                    selectedPoint = new LatLng(location.getLatitude(), location.getLongitude());
                    placeMarkerOnMap();
                    saveSelectedPoint();
                    moveCamera(true);
                }

                logGpsDistance();
            }

            @Override
            public void onRefreshFailed() {
                // Shows the resolving error in the label and stops the spinner.
                View view = getView();
                if (view == null)
                    return;

                TextView locationText = view.findViewById(id.LocationLabel);
                locationText.setVisibility(View.VISIBLE);
                locationText.setText(string.error_recorder_resolving_location);

                ProgressBar progressBar = view.findViewById(id.MapIndicator);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLocationResolved(Address address) {
                RecorderActivity activity = (RecorderActivity) getActivity();
                if (activity == null)
                    return;

                DataMap metadata = activity.getMetadata();

                // A null address blanks all four keys, so names from an earlier point do not
                // remain.
                if (address == null) {
                    metadata.put("city", "");
                    metadata.put("state", "");
                    metadata.put("country", "");
                    metadata.put("location", "");
                } else {
                    String country = address.getCountryName();
                    String area = address.getAdminArea();
                    String locality = address.getLocality();

                    if (locality == null)
                        locality = "";
                    if (area == null)
                        area = "";
                    if (country == null)
                        country = "";

                    area = lookupAreaString(area);

                    // Joins the non-empty parts with ", ". Example: locality empty, area
                    // "Ontario", country "Canada" gives "Ontario, Canada".
                    String formatted = "";
                    if (locality.length() > 0)
                        formatted += locality;
                    if (area.length() > 0) {
                        if (formatted.length() > 0)
                            formatted += ", ";
                        formatted += area;
                    }
                    if (country.length() > 0) {
                        if (formatted.length() > 0)
                            formatted += ", ";
                        formatted += country;
                    }

                    metadata.put("city", locality);
                    metadata.put("state", area);
                    metadata.put("country", country);
                    metadata.put("location", formatted);
                }

                // Metadata is updated even when the view is gone; only the label and spinner
                // updates are skipped.
                View view = getView();
                if (view == null)
                    return;

                updateLocationLabel();

                ProgressBar progressBar = view.findViewById(id.MapIndicator);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(layout.recorder_map, container, false);

        AutoResizeTextView label = view.findViewById(id.TipLabel);
        label.setMinTextSize(12.0f);

        mapView = view.findViewById(id.MapView);
        // The MapView needs the saved state before getMapAsync(), which calls onMapReady() once
        // the map is available.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        RelativeLayout labelContainer = view.findViewById(id.LabelContainer);
        TextView locationText = view.findViewById(id.LocationLabel);
        // The label stays hidden until onMapReady() supplies the map and refreshes it.
        if (map == null) {
            labelContainer.setVisibility(View.INVISIBLE);
            locationText.setText(string.error_recorder_location_unavailable);
        }

        Button backButton = view.findViewById(id.BackButton);
        Button nextButton = view.findViewById(id.NextButton);
        backButton.setOnClickListener( new ControllerClickListener(this) );
        nextButton.setOnClickListener( new ControllerTapListener(this) );

        String title = getString(string.recorder_map_title);

        TextView titleLabel = view.findViewById(id.TitleLabel);
        titleLabel.setText(title);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map belongs to this MapView, so both are dropped together. onDestroy() checks for
        // null, so the view is not destroyed twice.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        map = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first permission in the result is examined.
        if (requestCode == 1) {
            if (permissions.length > 0 && grantResults.length > 0) {
                String permission = permissions[0];
                int result = grantResults[0];
                if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        Log.d("MapFragment", "Permission to retrieve location granted. Refreshing location tracker.");
                        // A refresh follows a grant only when the request was made with onFailure
                        // true.
                        if (awaitingPermission) {
                            awaitingPermission = false;
                            requestLocationIfPermitted(false);
                        }
                    } else {
                        Log.d("MapFragment", "Permission to retrieve location denied. Nothing left to do...");
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        TMAnalytics.setCurrentScreen("Recorder: Map");
        Log.d("MapFragment", "MapFragment started. Recording exists= " + Utils.fileExists(Utils.getDataDirWithFile(getActivity(), "recording.wnd")));

        final RecorderActivity activity = (RecorderActivity) getActivity();
        final DataMap metadata = activity.getMetadata();
        boolean isEdit = activity.isEditing();

        // Editing restores the saved point and drop flag from metadata. If the map is not ready
        // yet, onMapReady() draws the point later.
        if (isEdit) {
            gpsDropped = DictionaryObject.getBoolForKey(metadata, "gpsDrop", false);
            double lat = DictionaryObject.getDoubleForKey(metadata, "lat", 0.0);
            double lon = DictionaryObject.getDoubleForKey(metadata, "long", 0.0);

            // If the saved coordinates are unset, it falls back to a fresh fix when the permission
            // is already granted.
            if (lat != 0.0 && lon != 0.0) {
                selectedPoint = new LatLng(lat, lon);
                if (map != null) {
                    placeMarkerOnMap();
                    moveCamera(false);
                    updateLocationLabel();
                }
            } else {
                requestLocationIfPermitted(false);
            }
        } else if (map != null) {
            requestLocationIfPermitted(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a pending fix while the page is not visible.
        locationTracker.cancelRefresh();
    }
}
