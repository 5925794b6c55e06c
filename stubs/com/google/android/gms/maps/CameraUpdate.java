// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps): a move of the camera to a
// point, at a new zoom or at the zoom it has.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this update; a NaN zoom keeps the current one. */
    CameraPosition applyTo(CameraPosition current) {
        return CameraPosition.fromLatLngZoom(target, Float.isNaN(zoom) ? current.zoom : zoom);
    }
}
