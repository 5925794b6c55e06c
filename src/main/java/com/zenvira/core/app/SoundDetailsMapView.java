/*
 * A MapView that shows one pin at a given location and places the camera on it. Every constructor
 * initializes the maps engine and requests the map asynchronously with itself as the callback.
 * Until onMapReady stores the GoogleMap, setLocation only records the coordinates; onMapReady then
 * applies the settings and replays the stored location. Adding the marker and changing a zoom
 * property both end in moveCamera, which does nothing until a map and a location both exist.
 */
package com.zenvira.core.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import lib.core.app.res.Drawables;
import lib.core.app.res.Strings;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * An advanced version of the map to render out one pin and place the camera correctly.
 * This is used to show an added sound's location. This will disable the gestures and buttons
 * on the map.
 */

public class SoundDetailsMapView extends MapView implements OnMapReadyCallback {

    /**
     * The last requested position. It is kept even before the map loads so that onMapReady can
     * place the pin afterwards.
     */
    private LatLng location;
    /**
     * Null until onMapReady runs; isMapReady checks this field.
     */
    private GoogleMap map;

    //-----------------------------------------------------------------------
    // Properties
    //-----------------------------------------------------------------------

    private float autoZoomLevel = 12.0f;
    /**
     * When false, the camera only recenters and keeps the current zoom.
     */
    private boolean autoZoomToPin = true;

    //-----------------------------------------------------------------------
    // Lifecycle
    //-----------------------------------------------------------------------

    public SoundDetailsMapView(Context context) {
        super(context);

        initMap(context, this);
    }

    //-----------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------

    private void applyMapSettings()
    {
        // Called only from onMapReady, so the guard matters only if the map arrives null.
        if(!isMapReady())
        {
            return;
        }

        UiSettings settings = map.getUiSettings();
        settings.a(false);
        settings.c(false);
        settings.b(false);
    }

    public void initMap(Context context, OnMapReadyCallback callback)
    {
        // Initialize map engine
        MapsInitializer.initialize(context);
        // Each constructor passes this view, so the view's onMapReady receives the map.
        getMapAsync(callback);
    }

    public boolean isMapReady()
    {
        return map != null;
    }

    //-----------------------------------------------------------------------
    // Properties
    //-----------------------------------------------------------------------

    public void setAutoZoomLevel(float autoZoomLevel) {
        this.autoZoomLevel = autoZoomLevel;
        // Moves the camera without animation at once. Before the map is ready or a location is
        // set, this does nothing.
        moveCamera(false);
    }

    public void setAutoZoomToPinLocation(boolean autoZoomToPin)
    {
        this.autoZoomToPin = autoZoomToPin;
        moveCamera(false);
    }

    //-----------------------------------------------------------------------
    // OnMapReadyCallback
    //-----------------------------------------------------------------------

    @Override
    public void getMapAsync(OnMapReadyCallback callback)
    {
        super.getMapAsync(callback);
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        this.map = googleMap;

        applyMapSettings();
        // Replays a location set before the map was available, which adds the marker and moves the
        // camera.
        if(location != null)
        {
            setLocation(location.latitude, location.longitude);
        }
    }

    public SoundDetailsMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initMap(context, this);
    }

    public void setLocation(double latitude, double longitude)
    {
        // Stored first, so the location survives even when the map is not ready yet.
        location = new LatLng(latitude, longitude);

        if(isMapReady())
        {
            map.a();

            // Add new one
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(location);
            markerOptions.a(getContext().getString(Strings.recorder_sound_location));
            markerOptions.a(true);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(Drawables.pin));
            map.addMarker(markerOptions);

            // The camera moves without animation after the marker is added.
            moveCamera(false);
        }
    }

    public SoundDetailsMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initMap(context, this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoundDetailsMapView(Context context, GoogleMapOptions googleMapOptions) {
        super(context, googleMapOptions);

        initMap(context, this);
    }

    //-----------------------------------------------------------------------
    // Member Methods
    //-----------------------------------------------------------------------

    private void moveCamera(boolean animate)
    {
         // Zooms in only when autoZoomToPin is set and the current zoom is at or below
         // autoZoomLevel; otherwise it just recenters. For example, with a level of 12, a current
         // zoom of 5 becomes 12, while 15 stays 15 and only moves to the pin.
         if(location == null || !isMapReady())
         {
             return;
         }

        float currentZoom = map.getCameraPosition().b;
        CameraUpdate cameraUpdate = null;

        if(currentZoom <= autoZoomLevel && autoZoomToPin)
        {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, autoZoomLevel);

            // Every caller here passes false, so only the non-animated branch runs.
            if(animate)
            {
                map.a(cameraUpdate);
            }
            else
            {
                map.b(cameraUpdate);
            }
        }
        else
        {
            cameraUpdate = CameraUpdateFactory.newLatLng(location);

            if(animate)
            {
                map.a(cameraUpdate);
            }
            else
            {
                map.b(cameraUpdate);
            }
        }
    }
}
