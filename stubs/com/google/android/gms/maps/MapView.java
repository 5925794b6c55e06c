// Stand-in for Google Maps' MapView (com.google.android.gms.maps, play-services-maps, which no
// registry here serves): a plain view holding one GoogleMap. Map-ready callbacks are answered on
// the main looper once onCreate has run. It draws a flat background with a pin for each marker,
// placed around the camera target on a Web Mercator grid, and keeps the camera across
// onSaveInstanceState / onCreate.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private static final String KEY_CAMERA = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap map = new GoogleMap(this);
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean created = false;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (created) {
            deliverMap();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(KEY_CAMERA) : null;
        if (camera != null && camera.length == 3) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(camera[0], camera[1]), (float) camera[2]));
        }
        deliverMap();
    }

    /**
     * Here onResume, onPause and onLowMemory do nothing, while Google Maps' MapView needs these
     * calls forwarded to run and free its map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        created = false;
        pendingCallbacks.clear();
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(KEY_CAMERA, new double[] { camera.target.latitude, camera.target.longitude, camera.zoom });
    }

    // Callbacks registered before the map exists are answered in the order they came.
    private void deliverMap() {
        handler.post(() -> {
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(map);
            }
        });
    }

    // Width of the whole world in pixels at the camera's zoom (256 dp tiles).
    private double worldSize() {
        return 256.0 * getResources().getDisplayMetrics().density * Math.pow(2.0, map.getCameraPosition().zoom);
    }

    private static double worldX(LatLng point) {
        return (point.longitude + 180.0) / 360.0;
    }

    private static double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(229, 227, 223));

        LatLng target = map.getCameraPosition().target;
        double size = worldSize();
        float density = getResources().getDisplayMetrics().density;
        paint.setColor(Color.rgb(219, 68, 55));
        for (Marker marker : map.getMarkers()) {
            LatLng position = marker.getPosition();
            if (position == null) {
                continue;
            }
            float x = (float) ((worldX(position) - worldX(target)) * size) + getWidth() / 2f;
            float y = (float) ((worldY(position) - worldY(target)) * size) + getHeight() / 2f;
            // A pin: a head 8 dp across standing on a 10 dp stem that ends at the point.
            paint.setStrokeWidth(2 * density);
            canvas.drawLine(x, y, x, y - 10 * density, paint);
            canvas.drawCircle(x, y - 14 * density, 8 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        GoogleMap.OnMapClickListener listener = map.getMapClickListener();
        if (listener == null || !created) {
            return super.onTouchEvent(event);
        }
        // Any ACTION_UP counts as a tap, even at the end of a swipe, and no gesture pans or zooms
        // the camera in this stub; Google Maps pans and zooms on gestures and reports only taps as
        // clicks.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            LatLng target = map.getCameraPosition().target;
            double size = worldSize();
            double x = worldX(target) + (event.getX() - getWidth() / 2f) / size;
            double y = worldY(target) + (event.getY() - getHeight() / 2f) / size;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
            listener.onMapClick(new LatLng(latitude, x * 360.0 - 180.0));
        }
        return true;
    }
}
