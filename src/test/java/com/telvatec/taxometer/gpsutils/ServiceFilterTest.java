/*
 * Places fixes a given number of metres north of 52.2° through Host after a ride is started, and
 * checks the service's route size after each one. MovementTracker is driven directly, with fixes 5
 * s apart and its stop state read after each walk.
 */
package com.telvatec.taxometer.gpsutils;

import static org.junit.Assert.*;

import android.location.Location;

import com.telvatec.taxometer.Host;
import com.telvatec.taxometer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's fix filters and MovementTracker's stop decision. */
@RunWith(RobolectricTestRunner.class)
public class ServiceFilterTest {
    static final double M = 1 / 111270d; // one metre north in degrees at 52.2°
    Host h = new Host().grantAll().gps(true);
    /**
     * Kept across walk calls, so the second walk continues north from where the first one ended.
     */
    double lat = 52.2;

    void fix(double metres, float accuracy, int routeSize) {
        h.fix(52.2 + metres * M, 21, accuracy);
        assertEquals(routeSize, h.service.getRoute().size());
    }

    @Test public void fixFilters() {
        h.launch(null).findViewById(R.id.buttonStart).performClick();
        fix(0, 5, 0);     // first good fix of a ride: skipped
        fix(100, 30, 0);  // accuracy 30 m: dropped
        fix(100, 29, 1);  // accepted
        fix(109, 5, 1);   // 9 m from the last accepted: dropped
        fix(111, 5, 2);   // 11 m from it: accepted
        // Only the step from 100 m to 111 m counts; the first accepted fix adds no distance.
        assertEquals(11, h.service.getDistance(), 0.1);
    }

    void walk(MovementTracker t, double metresPerSecond) { // 7 fixes 5 s apart
        for (int i = 0; i < 7; i++) {
            Location l = new Location("gps");
            // Each step is five seconds of travel: 5 m at 1 m/s and 10 m at 2 m/s.
            l.setLatitude(lat += metresPerSecond * 5 * M);
            t.addLocation(l);
            Host.idle(5000);
        }
    }

    @Test public void stopDecision() {
        // The threshold is 5/3.6 ≈ 1.39 m/s: the 1 m/s walk (3.6 km/h) is below it and counts as
        // stopped, and the 2 m/s walk (7.2 km/h) is above it and counts as moving.
        MovementTracker t = new MovementTracker(5 / 3.6); // 5 km/h
        walk(t, 1);
        t.updateStopState(20000);
        assertTrue(t.isStopped());
        walk(t, 2);
        t.updateStopState(20000);
        assertFalse(t.isStopped());
        Host.idle(41000); // no fixes in the last 40 s
        t.updateStopState(20000);
        assertTrue(t.isStopped());
    }
}
