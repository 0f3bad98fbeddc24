/*
 * Drives a ride through Host, opens the map screen and checks what RouteTracker draws. It covers
 * the ride line, the start and end markers, camera framing with tracking on and off, the details
 * shown, and the Google route served at DirectionsStandIn's url() or refused for a short ride.
 */
package com.telvatec.taxometer;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import directions.DirectionsStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own Host, service and activity.
     */
    Host host = new Host().grantAll().gps(true);
    JordanTaxometerUI a = host.launch(null);
    GoogleMap map;

    // A ride with fixes along the meridian 21.0; the service drops the first.
    void ride(double... lats) {
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        a.findViewById(R.id.buttonStart).performClick();
        host.deliverStarts();
        Host.idle(10);
        for (double lat : lats) {
            host.fix(lat, 21.0, 5);
            Host.idle(5000);
        }
    }

    void openMap(int menu) {
        a.findViewById(menu).findViewById(R.id.buttonMap).performClick();
        View root = a.getWindow().getDecorView();
        // Lays the window out at 480 × 800 so the views, the map among them, have a non-zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Host.idle(10);
        // Child 5 is the MAP screen.
        assertEquals(5, screen());
    }

    void stopAndOpenMap() {
        sibling(a.findViewById(R.id.menuRunningOptions), -1).performClick(); // STOP
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // TAK
        Host.idle(10);
        openMap(R.id.menuSummaryOptions);
    }

    int screen() {
        return ((ViewFlipper) a.findViewById(R.id.viewswitcher)).getDisplayedChild();
    }

    static View sibling(View v, int offset) {
        ViewGroup parent = (ViewGroup) v.getParent();
        return parent.getChildAt(parent.indexOfChild(v) + offset);
    }

    String text(int details, int field) {
        return ((TextView) a.findViewById(details).findViewById(field)).getText().toString();
    }

    static void assertAt(double lat, LatLng p) {
        assertEquals(lat, p.latitude, 1e-6);
        assertEquals(21.0, p.longitude, 1e-6);
    }

    @Test
    public void rideOnMapWithTrackingAndBack() {
        ride(52.0, 52.0, 52.001, 52.002);
        openMap(R.id.menuRunningOptions);
        host.fix(52.003, 21.0, 5);
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        // ride drops its first fix, so 52.0, 52.001 and 52.002 plus the fix at 52.003 make 4
        // points.
        assertEquals(4, line.size());
        assertAt(52.003, line.get(3));
        assertEquals(2, map.getMarkers().size());
        assertAt(52.0, map.getMarkers().get(0).getPosition());
        assertAt(52.003, map.getMarkers().get(1).getPosition());
        // The camera is expected to frame exactly the ride, from its southern start to its
        // northern end.
        assertAt(52.0, map.getCameraBounds().southwest);
        assertAt(52.003, map.getCameraBounds().northeast);

        View tracking = a.findViewById(R.id.mapTrackingEnabled);
        tracking.performClick(); // off: the camera stays
        Host.idle(5000);
        host.fix(52.004, 21.0, 5);
        // With tracking off, the fix at 52.004 is drawn but the camera keeps its earlier northern
        // edge.
        assertAt(52.003, map.getCameraBounds().northeast);
        tracking.performClick(); // on: fitted again
        assertAt(52.004, map.getCameraBounds().northeast);

        Host.idle(1000);
        assertEquals("00:25", text(R.id.mapMyRouteDetails, R.id.txtChargeTime));
        // Five points 0.001° apart on one meridian span 4 × 111,27 m ≈ 445 m, shown as 0,45 km
        // with a decimal comma.
        assertEquals("0,45 km", text(R.id.mapMyRouteDetails, R.id.txtChargeDist));
        sibling(tracking, 1).performClick(); // WSTECZ
        assertEquals(1, screen());
    }

    @Test
    public void googleRouteAfterRide() throws Exception {
        DirectionsStandIn directions = DirectionsStandIn.start();
        // RouteTracker reads DirectionsUrl from the activity's private preferences, which for this
        // activity are the file named JordanTaxometerUI.
        host.app.getSharedPreferences("JordanTaxometerUI", Context.MODE_PRIVATE).edit()
                .putString("DirectionsUrl", directions.url()).commit();
        ride(52.0, 52.0, 52.003, 52.006, 52.009);
        stopAndOpenMap();
        View google = a.findViewById(R.id.mapShowGoogleTrack), progress = a.findViewById(R.id.mapShowGoogleTrackProgress);
        google.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The request runs on a real worker thread, so real time must pass, and each idle then
        // runs the posted showRoute. The loop gives up after about 5 s.
        for (int i = 0; i < 100 && progress.isShown(); i++) {
            Thread.sleep(50);
            Host.idle(0);
        }
        directions.stop();
        assertEquals(View.GONE, progress.getVisibility());
        // Polyline 0 is the ride and polyline 1 the Google route.
        assertEquals(2, map.getPolylines().size());
        List<LatLng> route = map.getPolylines().get(1).getPoints();
        assertAt(52.0, route.get(0));
        assertAt(52.009, route.get(route.size() - 1));
        double metres = 6371008.8 * Math.toRadians(0.009); // great circle along the meridian
        // 0.009° of the mean Earth radius is about 1000,75 m. At 30 km/h (8,33 m/s) that takes
        // about 120 s, so the expected texts are 1,00 km and 02:00.
        long s = Math.round(metres / (30 / 3.6));
        assertEquals(String.format("%.2f km", metres / 1000).replace('.', ','), text(R.id.mapGoogleRouteDetails, R.id.txtChargeDist));
        assertEquals(String.format("%02d:%02d", s / 60, s % 60), text(R.id.mapGoogleRouteDetails, R.id.txtChargeTime));

        google.performClick();
        // A second click removes the route, leaving only the ride line.
        assertEquals(1, map.getPolylines().size());
        assertEquals(View.GONE, a.findViewById(R.id.mapGoogleRouteDetails).getVisibility());
    }

    @Test
    public void tooShortRideGetsToast() {
        ride(52.0, 52.0, 52.001);
        stopAndOpenMap();
        a.findViewById(R.id.mapShowGoogleTrack).performClick();
        // After the dropped first fix only 52.0 and 52.001 remain. They are about 111 m apart,
        // under the 200 m RouteTracker needs, so only the toast appears and the map keeps a single
        // polyline.
        assertEquals("Zbyt mały dystans żeby wyliczyć trasę Google.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, map.getPolylines().size());
    }
}
