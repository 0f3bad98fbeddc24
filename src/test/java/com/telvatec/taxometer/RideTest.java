/*
 * Runs whole rides through the activity and its bound service with simulated GPS and looper time.
 * It checks the running screen, tariffs, totals, the summary, confirmation dialogs, the
 * ride-length limit and behaviour in the background. The helpers find views by parent and id,
 * answer the latest dialog and read the highlighted word on the zone button.
 */
package com.telvatec.taxometer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import events.LocationEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** Rides through the activity and its bound service; default rates: entry 4, city 2/km, out of city 4/km, waiting 35/h. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    Host h = new Host().grantAll();
    JordanTaxometerUI a;
    /**
     * Latitude of the last fix; drive moves it north before each fix.
     */
    double lat = 52.2;

    void ride() {
        // Launches only once, so a second ride() in a test starts a new ride on the same activity.
        if (a == null) a = h.gps(true).launch(null);
        a.findViewById(R.id.buttonStart).performClick(); h.deliverStarts();
        Host.idle(10);
    }
    // n fixes 5 s apart, step degrees of latitude apart (0.001 = 111,27 m; 0.0005 = 55,64 m)
    void drive(int n, double step) { for (int i = 0; i < n; i++) { h.fix(lat += step, 21, 5); Host.idle(5000); } }
    String text(int parent, int id) { return ((TextView) a.findViewById(parent).findViewById(id)).getText().toString(); }
    String run(int id) { return text(R.id.menu_running, id); }
    int screen() { return ((ViewFlipper) a.findViewById(R.id.viewswitcher)).getDisplayedChild(); }
    void click(int parent, int id) { a.findViewById(parent).findViewById(id).performClick(); Host.idle(0); }
    void stop() { ((ViewGroup) a.findViewById(R.id.buttonChangeZone).getParent()).getChildAt(2).performClick(); } // STOP
    void back() { a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); }
    void answer(String title, int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest dialog is still showing and has the given title.
        assertTrue(d.isShowing());
        assertEquals(title, shadowOf(d).getTitle().toString());
        d.getButton(button).performClick();
        Host.idle(0);
    }
    String zoneLit() { // the highlighted word of the zone button
        Spanned s = (Spanned) ((TextView) a.findViewById(R.id.buttonChangeZone)).getText();
        // Picks out the span in the highlight colour, which is the active zone's word.
        for (ForegroundColorSpan c : s.getSpans(0, s.length(), ForegroundColorSpan.class))
            if (c.getForegroundColor() == 0xFF99B837) return s.subSequence(s.getSpanStart(c), s.getSpanEnd(c)).toString();
        return null;
    }

    @Test public void startRide() {
        // The activity reads its rates from the preferences file named JordanTaxometerUI. With
        // only waiting time passed, the total shows just this entry fee, 5,50.
        h.app.getSharedPreferences("JordanTaxometerUI", 0).edit().putFloat("EntryTax", 5.5f).commit();
        a = h.gps(false).launch(null);
        a.findViewById(R.id.buttonStart).performClick();
        Host.idle(0);
        assertEquals(0, screen());
        // With GPS off, START stays on screen 0 and asks for the location settings instead.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        h.gps(true);
        Host.idle(1000);
        ride();
        Host.idle(61000); // each 1 s tick drifts ~15 ms (frame time) here
        assertEquals(1, screen());
        assertEquals("01:00 0,00 km 5,50 POSTÓJ", run(R.id.txtChargeTime) + " " + run(R.id.txtChargeDist) + " " + run(R.id.total) + " " + run(R.id.txtChargeTariff));
    }

    @Test public void metering() {
        ride();
        Host.idle(320000);
        assertEquals("POSTÓJ", run(R.id.txtChargeTariff));
        // first fix skipped; the check at 360 s sees moving (6 segments driven while stopped are not charged)
        drive(11, 0.001);
        assertEquals("MIASTO", run(R.id.txtChargeTariff));
        // Ten accepted fixes make 9 segments of 111,27 m = 1001 m, shown as 1,00 km. In the next
        // total, waiting is 360 s × 35/3600 = 3,50 and the city part is 333,8 m × 0,002 = 0,6676,
        // shown as 0,67.
        assertEquals("1,00 km", run(R.id.txtChargeDist));
        // the 1st km refreshes the total: 4 + 360 s waiting (3,50) + 3 × 111,27 m × 2 zł/km (0,67)
        assertEquals("8,17", run(R.id.total));
    }

    @Test public void zone() {
        ride();
        drive(12, 0.0005); // stopped until the check at 40 s (waiting 0,39), then 4 segments in the city
        a.findViewById(R.id.buttonChangeZone).performClick();
        assertEquals("ZA MIASTEM", zoneLit());
        drive(8, 0.0005); // 8 segments out of city, the 18th segment passes 1 km
        // Unrounded: 40 s × 35/3600 = 0,3889, 222,6 m × 0,002 = 0,4451 and 445,1 m × 0,004 =
        // 1,7805, so the total is 6,6145, shown as 6,61.
        assertEquals("ZA MIASTEM", run(R.id.txtChargeTariff));
        // 4 + 0,39 + 4 × 55,64 m × 2 zł/km + 8 × 55,64 m × 4 zł/km
        assertEquals("6,61", run(R.id.total));
    }

    @Test public void stopWithConfirmation() {
        ride();
        Host.idle(60000);
        stop();
        answer("Stop?", BUTTON_POSITIVE); // NIE
        assertEquals(1, screen());
        Host.idle(60000);
        back();
        answer("Stop?", BUTTON_NEGATIVE); // TAK
        // Screen 2 is SUMMARY.
        assertEquals(2, screen());
        String cells = "";
        // After the entry fee, each row reads the charged amount, the rate and the value.
        for (int id : new int[] {R.id.textSumEntryVal, R.id.textSumStopCharge, R.id.textSumStopRate, R.id.textSumStopVal,
                R.id.textSumCityCharge, R.id.textSumCityRate, R.id.textSumCityVal,
                R.id.textSumOfCityCharge, R.id.textSumOfCityRate, R.id.textSumOfCityVal})
            cells += text(R.id.stopSummaryData, id) + " ";
        // 120 s waiting (NIE kept the meter running) × 35 zł/h = 1,17
        assertEquals("4,00 00:02 35,00 1,17 0,00 2,00 0,00 0,00 4,00 0,00 ", cells);
        // 4,00 entry plus 1,17 waiting.
        assertEquals("5,17", text(R.id.menu_summary, R.id.total));
    }

    @Test public void restart() {
        ride();
        a.findViewById(R.id.buttonChangeZone).performClick();
        stop();
        answer("Stop?", BUTTON_NEGATIVE);
        // Restart returns to START with the total cleared.
        click(R.id.menuSummaryOptions, R.id.buttonRestert);
        assertEquals(0, screen());
        assertEquals("0,00", run(R.id.total));
        ride();
        // The new ride starts in the city although the previous one was switched out of it.
        assertEquals("MIASTO", zoneLit());
        stop();
        answer("Stop?", BUTTON_NEGATIVE);
        // Back from SUMMARY leads to START without a dialog.
        back();
        assertEquals(0, screen());
    }

    @Test public void freeRideLimit() {
        ride();
        click(R.id.menuRunningOptions, R.id.buttonMap);
        // 0.0095° ≈ 1057 m. Eleven fixes with the first dropped leave 9 segments, about 9,5 km,
        // and the ride goes on.
        drive(11, 0.0095); // 9 segments of 1057 m: still on the map
        assertEquals(5, screen());
        drive(1, 0.0095);
        // The 10th segment, about 10,6 km, ends the ride and opens SUMMARY with the limit dialog,
        // so the limit lies between these two lengths.
        assertEquals(2, screen());
        answer("Koniec kursu...", BUTTON_POSITIVE); // Więcej..
        // Screen 4 is ABOUT.
        assertEquals(4, screen());
        back(); back(); ride(); // ABOUT → SUMMARY → START, then a new ride
        back(); // the ended ride's map is off screen: back asks "Stop?"
        answer("Stop?", BUTTON_POSITIVE);
    }

    int stopChecks;
    @Subscribe public void onStopCheck(LocationEvent e) { stopChecks++; }

    @Test public void background() {
        ride();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // the screen may go off
        drive(9, 0.001);
        h.controller.pause().stop();
        Intent bind = new Intent();
        // Unbinding the last client while a ride runs moves the service into the foreground with
        // the ride notification.
        h.service.onUnbind(bind);
        Notification n = shadowOf(h.service).getLastForegroundNotification();
        assertNotNull(n);
        assertFalse(shadowOf(h.service).isForegroundStopped());
        // actions[0] is the STOP action; its saved intent is delivered as the system would deliver
        // it.
        h.service.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(h.service.isMeterRunning());
        assertTrue(shadowOf(h.service).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        EventBus.getDefault().register(this);
        Host.idle(60000);
        // After STOP, no LocationEvent arrives over a further minute of looper time.
        assertEquals(0, stopChecks); // none after the ride
        h.service.onRebind(bind);
        assertTrue(shadowOf(h.service).isForegroundStopped());
    }
}
