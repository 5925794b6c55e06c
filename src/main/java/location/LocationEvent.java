package location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Location events of the app's map pages.
 */
public final class LocationEvent {

    /** Told of the location the user picks on a map. */
    public interface LocationListener2 {
        void onLocationChanged(LatLng latLng);
    }

    private LocationEvent() {
    }
}
