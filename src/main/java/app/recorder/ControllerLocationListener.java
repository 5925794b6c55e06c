package app.recorder;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Forwards each map click to the static RecorderMapFragment.onUserTapped, passing the held
 * controller and the new coordinates.
 */
public final class ControllerLocationListener implements GoogleMap.OnMapClickListener {
   public final RecorderMapFragment controller;

   public ControllerLocationListener(RecorderMapFragment controller) {
      this.controller = controller;
   }

   @Override
   public final void onMapClick(LatLng latLng) {
      RecorderMapFragment.onUserTapped(this.controller, latLng);
   }
}
