/*
 * Reverse-geocodes a latitude and longitude through the Google Maps Geocoding web service over
 * HTTP, as an alternative to the platform Geocoder. getStringFromLocation downloads the JSON
 * reply. When its status is OK, it turns each result into an Address holding locality, admin area,
 * country and the result's coordinates. Any failure, checked or not, reaches the caller unwrapped
 * through rethrow.
 */
package com.zenvira.library.location;

import android.location.Address;

import com.zenvira.library.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackupGeocoder {
    public static final String TAG = "BackupGeocoder";
    public static List<Address> getStringFromLocation(double lat, double lng) {
        try {
            // Locale.ENGLISH keeps a dot as the decimal separator and %f gives six decimals, so
            // 51.5 becomes 51.500000; the language parameter is the default locale's string form,
            // such as en_US.
            String urlString = String.format(
                    Locale.ENGLISH,
                    "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=" + Locale.getDefault(),
                    lat,
                    lng);

            Log.d(TAG,"Attempting to resolve location using: " + urlString);
            HttpGet httpGet = new HttpGet(urlString);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response;
            StringBuilder builder = new StringBuilder();
            try {
                response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                InputStream stream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                try {
                    int inputValue;
                    // Reads one char per call until -1 marks the end of the stream.
                    while ((inputValue = reader.read()) != -1) {
                        builder.append((char) inputValue);
                    }
                } finally {
                    reader.close();
                }
            } finally {
                // Runs even when execute or reading throws, so the client's connections are
                // released on every path.
                httpClient.getConnectionManager().shutdown();
            }

            JSONObject json = new JSONObject();
            json = new JSONObject(builder.toString());

            List<Address> addresses = new ArrayList<>();

            String status = json.getString("status");
            // Any other status, such as an error or zero results, yields an empty list rather than
            // an exception.
            if ("OK".equalsIgnoreCase(status)) {

                JSONArray results = json.getJSONArray("results");

                for (int index = 0; index < results.length(); index++) {
                    JSONObject result = results.getJSONObject(index);
                    Address address = new Address(java.util.Locale.getDefault());

                    // Fill locality, admin area and country
                    JSONArray addressComponents = result.getJSONArray("address_components");
                    for (int i = 0; i < addressComponents.length(); i++) {
                        JSONObject component = addressComponents.getJSONObject(i);
                        JSONArray types = component.getJSONArray("types");

                        // A component can carry several types, and a later component that matches
                        // the same type overwrites the earlier value.
                        for (int j = 0; j < types.length(); j++) {
                            String type = types.getString(j);
                            if (type.equals("locality")) {
                                address.setLocality(component.getString("long_name"));
                            } else if (type.equals("administrative_area_level_1")) {
                                address.setAdminArea(component.getString("long_name"));
                            } else if (type.equals("country")) {
                                address.setCountryName(component.getString("long_name"));
                            }
                        }
                    }

                    // Coordinates come from the result's own geometry, so they can differ from the
                    // queried point.
                    address.setLatitude(result.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
                    address.setLongitude(result.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
                    addresses.add(address);
                }
            }

            Log.d(TAG,"Returning address list of size: " + addresses.size());
            return addresses;

        } catch  (Throwable ex) {
            // Throwing the returned value is only a formality: rethrow itself always throws, and
            // the throw statement tells Java that this path ends.
            throw rethrow(ex);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so the original Throwable is thrown unchanged while
        // callers see T inferred as RuntimeException.
        throw (T) thrown;
    }
}
