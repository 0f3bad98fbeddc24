/*
 * The instance initializer gives every test a fresh TaxRoute with the rates set and then reset.
 * Each test moves the Robolectric clock and passes the ride's running distance in metres to
 * updatePrice, toggleZone and finish, then checks amounts and totals against sums worked by hand.
 */
package meter;

import static org.junit.Assert.*;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Entry 4 zł, waiting 60 zł/h (1 zł a minute), city 2 zł/km, out of city 4 zł/km. SystemClock.sleep moves the clock.
@RunWith(RobolectricTestRunner.class)
public class TaxRouteTest {
    TaxRoute m = new TaxRoute();
    {
        m.setRates(4, 60, 2, 4);
        m.reset();
    }

    @Test
    public void movingChargesKmStoppedChargesTime() {
        SystemClock.sleep(60000);
        m.updatePrice(true, 1000);  // 1 km moving, then stopped
        SystemClock.sleep(120000);
        m.updatePrice(false, 1500); // 2 min stopped; its 500 m are not charged
        assertEquals(1, m.getChargeAmount(true, false, false, 1500), 1e-9);
        assertEquals(2, m.getChargeAmount(true, true, false, 1500), 1e-9);
        // 1 km at 2 zł/km plus 2 minutes at 1 zł a minute plus the 4 zł entry gives 8.
        assertEquals(4 + 2 + 2, m.getChargeTotal(false, 1500), 1e-9);
    }

    @Test
    public void toggleZoneChargesOldZoneUpToNow() {
        m.toggleZone(1000);
        m.updatePrice(false, 3000);
        // The first 1 km is charged at the city rate of 2 zł and the next 2 km at 4 zł: 4 + 2 + 8
        // = 14.
        assertEquals(4 + 1 * 2 + 2 * 4, m.getChargeTotal(false, 3000), 1e-9);
    }

    @Test
    public void onlyContinuousCountingIncludesOpenSegment() {
        assertEquals(0.7, m.getChargeAmount(true, false, true, 700), 1e-9);
        assertEquals(0, m.getChargeAmount(true, false, false, 700), 1e-9);
        m.updatePrice(true, 700);
        SystemClock.sleep(60000);
        // Counting the open segment adds its minute of waiting, 1 zł, on top of 0.7 km × 2 = 1.4.
        assertEquals(4 + 1.4 + 1, m.getChargeTotal(true, 700), 1e-9);
        assertEquals(4 + 1.4, m.getChargeTotal(false, 700), 1e-9);
    }

    @Test
    public void finishStopsTheClock() {
        m.updatePrice(true, 500);
        SystemClock.sleep(60000);
        m.finish(500);
        assertFalse(m.isRunning());
        SystemClock.sleep(60000);
        m.updatePrice(false, 2000);
        assertEquals(60000, m.getElapsedMillis());
        // Only the time before finish is charged: 0.5 km × 2 = 1 and one minute = 1, plus the 4 zł
        // entry; the later minute and the 1.5 km after it add nothing.
        assertEquals(4 + 1 + 1, m.getChargeTotal(true, 2000), 1e-9);
    }
}
