package app.recorder;

import com.google.android.gms.maps.model.LatLng;

import location.LocationEvent;

/**
 * Forwards each location change to the static RecorderMapFragment.onUserTapped, passing the held
 * controller and the new coordinates.
 */
public final class ControllerLocationListener implements LocationEvent.LocationListener2 {
   public final RecorderMapFragment controller;

   public ControllerLocationListener(RecorderMapFragment controller) {
      this.controller = controller;
   }

   @Override
   public final void onLocationChanged(LatLng latLng) {
      RecorderMapFragment.onUserTapped(this.controller, latLng);
   }
}
