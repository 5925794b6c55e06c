/*
 * Map view that shows a single draggable pin and keeps the camera on it. The constructor
 * initializes Maps and requests the map asynchronously with the view itself as callback. Until
 * onMapReady stores the GoogleMap, showPin only records the location and the camera updates from
 * the setters return early. When the map arrives, the toolbar, zoom and my-location buttons are
 * turned off and any recorded pin is drawn and brought into view.
 */
package com.zenvira.whitenoise.app.details;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.res.DrawableIds;
import app.res.PanelIds;

public class SoundDetailsMapView extends MapView implements OnMapReadyCallback {

    /**
     * Zoom the camera jumps to while the current zoom is at or below it; default 12.
     */
    private float autoZoomLevel = 12.0f;
    private boolean autoZoomToPinLocation = true;

    private LatLng pinLocation;
    private GoogleMap map;

    public SoundDetailsMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, this);
    }

    private void configureUiSettings() {
        if(!isMapReady()) return;
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
    }

    // Zooms to the pin while not zoomed in further than the auto zoom level, otherwise only centers on it
    private void updateCamera(boolean animated) {
        if(pinLocation == null) return;
        if (!this.isMapReady()) return;

        CameraPosition position = this.map.getCameraPosition();
        float currentZoom = position.zoom;
        // With the level at 12, a current zoom of 10 zooms in to 12 on the pin, while a current
        // zoom of 15 stays at 15 and only recenters; with auto zoom off, the camera always only
        // recenters.
        if (currentZoom <= autoZoomLevel && autoZoomToPinLocation) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(pinLocation, autoZoomLevel);
            if (animated) map.animateCamera(update);
            else map.moveCamera(update);
        } else {
            CameraUpdate update = CameraUpdateFactory.newLatLng(pinLocation);
            if (animated) map.animateCamera(update);
            else map.moveCamera(update);
        }
    }

    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        super.getMapAsync(callback);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        configureUiSettings();
        // A pin recorded before the map was ready is drawn now, and showPin also moves the camera
        // to it.
        if (pinLocation != null) showPin(pinLocation.latitude, pinLocation.longitude);
        else updateCamera(false);
    }

    public void init(Context context, OnMapReadyCallback callback) {
        MapsInitializer.initialize(context);
        getMapAsync(callback);
    }

    public boolean isMapReady() {
        return map != null;
    }

    public void showPin(double latitude, double longitude) {
        pinLocation = new LatLng(latitude, longitude);
        if(isMapReady()) {
            // Clearing removes the previous marker so only the latest pin is on the map.
            map.clear();
            MarkerOptions marker = new MarkerOptions();
            marker.position(pinLocation);
            marker.title(this.getContext().getString(PanelIds.markerTitle));
            marker.draggable(true);
            marker.icon(BitmapDescriptorFactory.fromResource(DrawableIds.pinIcon));
            map.addMarker(marker);
            updateCamera(false);
        }
    }

    /**
     * Reapplies the camera rule right away, which does nothing until both the map and a pin exist.
     */
    public void setAutoZoomLevel(float level) {
        autoZoomLevel = level;
        updateCamera(false);
    }

    public void setAutoZoomToPinLocation(boolean autoZoom) {
        autoZoomToPinLocation = autoZoom;
        updateCamera(false);
    }
}
