/*
 * Keeps a RouteState in step with the map. addPoint and setPoints grow the ride polyline,
 * updateMarkers pins its first and last point, and fitCamera frames the ride and the route
 * together. updateRoute fetches a Google route between the ride's ends on a worker thread and
 * hands the JSON back on the UI thread to showRoute, which stores and draws it. Every drawing call
 * skips the map until attachMap supplies one, and attachMap redraws whatever the state already
 * holds.
 */
package taxi.route;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telvatec.taxometer.JordanTaxometerUI;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Draws the ride and the Google route on the map and asks the Directions service for that route.
 */
public class RouteTracker {
    static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";
    static final int MAP_PADDING = 100; // px around the fitted bounds
    static final float FAR_FROM_START = 200; // m, shortest ride worth a Google route

    public RouteState state;
    /**
     * Map view size in pixels, set by the caller; fitCamera does nothing while either is 0.
     */
    public int width, height;
    /**
     * Set by the caller; fitCamera waits until it is true.
     */
    public boolean cameraIdle;
    public double routeLength; // m

    private GoogleMap map;
    private Polyline rideLine, routeLine;
    private Marker startMarker, endMarker;

    public RouteTracker(Activity activity, RouteState state) {
        this.state = state != null ? state : new RouteState();
        // Copied so a route fetched before recreation still reports its length.
        routeLength = this.state.routeLength;
    }

    public RouteState getState() {
        return state;
    }

    public void attachMap(GoogleMap map) {
        this.map = map;
        // The ride line is created once per map; afterwards only its points are replaced.
        rideLine = map.addPolyline(new PolylineOptions().addAll(state.points));
        drawRoute();
        if (state.showRoute)
            updateMarkers();
        fitCamera();
    }

    public boolean isEnabled() {
        return map != null;
    }

    public void addPoint(double lat, double lng, boolean follow) {
        // The service sends -1,-1 until it has a fix.
        if (lat == -1 && lng == -1) return;
        state.points.add(new LatLng(lat, lng));
        if (map != null) rideLine.setPoints(state.points);
        if (state.showRoute) updateMarkers();
        // follow together with fitBounds decides whether the camera refits on each fix. Turning
        // fitBounds off leaves the camera where it is.
        if (follow && state.fitBounds) fitCamera();
    }

    public void setPoints(List<LatLng> points) {
        // Copies the list so later changes by the caller do not reach the drawn ride.
        state.points = new ArrayList<>(points);
        if (map != null) rideLine.setPoints(state.points);
    }

    // A new ride: nothing drawn, and the map is not the screen shown.
    public void reset() {
        state.showRoute = false;
        state.points.clear();
        if (map != null) rideLine.setPoints(state.points);
        clearRoute();
        // With the points now empty, this only removes the old markers.
        updateMarkers();
    }

    public void updateMarkers() {
        // Both markers are always created and removed together, so checking startMarker covers
        // endMarker.
        if (startMarker != null) {
            startMarker.remove();
            endMarker.remove();
            startMarker = endMarker = null;
        }
        if (map == null || state.points.isEmpty()) return;
        startMarker = map.addMarker(new MarkerOptions().position(state.points.get(0)));
        endMarker = map.addMarker(new MarkerOptions().position(last()));
    }

    public void fitCamera() {
        if (map == null || !cameraIdle || width <= 0 || height <= 0 || state.points.isEmpty()) return;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng p : state.points) bounds.include(p);
        for (LatLng p : state.route) bounds.include(p);
        // The bounds cover both the ride and any Google route, framed in width × height with 100
        // px padding.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), width, height, MAP_PADDING));
    }

    public boolean isFarFromStart() {
        if (state.points.isEmpty()) return false;
        LatLng first = state.points.get(0), last = last();
        float[] result = new float[1];
        Location.distanceBetween(first.latitude, first.longitude, last.latitude, last.longitude, result);
        // Straight-line distance between the first and last point, not the driven length. On one
        // meridian, 52.0 to 52.001 is about 111 m and fails, while 52.0 to 52.009 is about 1000 m
        // and passes.
        return result[0] >= FAR_FROM_START;
    }

    /**
     * Disabling removes the Google route and returns true. Enabling asks for it on a worker thread
     * and returns false; the answer ends in the activity's setGoogleTrack(..., true).
     */
    public boolean updateRoute(Activity activity, boolean enabled) {
        if (!enabled) {
            clearRoute();
            return true;
        }
        // Needs at least one point, since get(0) throws on an empty list.
        LatLng from = state.points.get(0), to = last();
        // The activity's DirectionsUrl preference, if set, replaces the base URL; only the origin
        // and destination are appended.
        String url = activity.getPreferences(Context.MODE_PRIVATE).getString("DirectionsUrl", DIRECTIONS_URL)
                + "?origin=" + from.latitude + "," + from.longitude
                + "&destination=" + to.latitude + "," + to.longitude;
        new Thread(() -> {
            JSONObject route = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    // The \\A delimiter makes next() return the whole response body as one token.
                    JSONObject answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    if ("OK".equals(answer.getString("status")))
                        route = answer.getJSONArray("routes").getJSONObject(0);
                }
            } catch (Exception e) {
                // route stays null: showRoute reports the failure
            }
            // Copied into an effectively final local so the lambda can capture it.
            JSONObject found = route;
            // The map and views may only be touched on the UI thread, so the result is posted
            // there. activity must be a JordanTaxometerUI for the cast.
            activity.runOnUiThread(() -> showRoute((JordanTaxometerUI) activity, found));
        }).start();
        return false;
    }

    private void showRoute(JordanTaxometerUI activity, JSONObject route) {
        try {
            // Every value is read before clearRoute, so a malformed answer leaves the previous
            // route in place.
            JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
            ArrayList<LatLng> line = decode(route.getJSONObject("overview_polyline").getString("points"));
            double length = leg.getJSONObject("distance").getDouble("value");
            long duration = leg.getJSONObject("duration").getLong("value");
            clearRoute();
            state.route = line;
            state.routeLength = routeLength = length;
            state.duration = duration;
        } catch (Exception e) {
            // Also reached when the request failed (route is null).
            activity.showToast("Nie udało się pobrać trasy Google.");
            activity.setGoogleTrack(false, true);
            return;
        }
        drawRoute();
        activity.setGoogleTrack(true, true); // its setTrackingEnabled fits the camera
    }

    private void drawRoute() {
        // Adds a new polyline without removing an old one: showRoute clears first, and attachMap
        // works on a new map.
        if (map != null && !state.route.isEmpty())
            routeLine = map.addPolyline(new PolylineOptions().addAll(state.route));
    }

    private void clearRoute() {
        if (routeLine != null) routeLine.remove();
        routeLine = null;
        state.route = new ArrayList<>();
        state.routeLength = routeLength = 0;
        state.duration = 0;
    }

    private LatLng last() {
        return state.points.get(state.points.size() - 1);
    }

    // Google's encoded polyline: per point, zigzag varints of lat/lng deltas in 1e-5 degrees, 5 bits a char.
    static ArrayList<LatLng> decode(String encoded) {
        ArrayList<LatLng> points = new ArrayList<>();
        int i = 0, lat = 0, lng = 0;
        while (i < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, value = 0;
                do {
                    // Each char minus 63 gives 5 data bits plus the continuation bit 0x20, which
                    // says another char follows.
                    b = encoded.charAt(i++) - 63;
                    value |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zigzag decoding makes an odd value negative: 2 becomes 1 and 3 becomes -2.
                delta[k] = (value & 1) != 0 ? ~(value >> 1) : value >> 1;
            }
            lat += delta[0];
            lng += delta[1];
            // Deltas accumulate, so each point is relative to the previous one. The text "AB"
            // gives b = 2 then 3, deltas 1 and -2, and the point (0.00001, -0.00002). A string
            // ending mid-pair makes charAt throw.
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
