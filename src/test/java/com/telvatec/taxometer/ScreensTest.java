/*
 * Drives JordanTaxometerUI under Robolectric and reads which ViewFlipper child is shown: 0 at
 * start, 1 while riding, 2 after a ride is stopped, 3 for settings, 4 for about and 5 for the map.
 * Every test builds a fresh Host through launch or ready. The host and a fields are replaced
 * together whenever an activity is launched or recreated, so the helpers always act on the live
 * activity. Each action helper idles the main looper afterwards, so posted work, dialogs and
 * started intents are in place before the asserts run.
 */
package com.telvatec.taxometer;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start-up, settings, about, purchase, GPS status, back key and recreation through the activity's views. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Host that built the current activity; gps, fix and controller calls go to it, so it is
     * replaced together with a.
     */
    private Host host;
    /**
     * The current activity; launch and recreate reassign it, and a reference kept from before,
     * like old in recreation, still points at the replaced instance.
     */
    private JordanTaxometerUI a;

    @Test
    public void startUp() {
        // No permissions and GPS off: the button already asks for GPS before any permission is
        // granted.
        launch(new Host().gps(false));
        assertEquals(0, screen());
        assertEquals("WŁĄCZ GPS", text(R.id.buttonStart));
        // Permissions are asked for one at a time under code 1232, INTERNET first; asked checks
        // both the code and the permission.
        asked(INTERNET);
        // The grant is recorded in the shadow app and also reported with result 0,
        // PERMISSION_GRANTED; after that the next request must be ACCESS_NETWORK_STATE.
        shadowOf(host.app).grantPermissions(INTERNET);
        a.onRequestPermissionsResult(1232, new String[]{INTERNET}, new int[]{0});
        PermissionsRequest first = asked(ACCESS_NETWORK_STATE);
        // -1 is PERMISSION_DENIED, which is expected to bring up a dialog whose positive button
        // reads Ponów.
        a.onRequestPermissionsResult(1232, new String[]{ACCESS_NETWORK_STATE}, new int[]{-1});
        View retry = dialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ponów", ((TextView) retry).getText().toString());
        click(retry);
        // The retry has to issue a new request object, so assertNotSame shows the request was made
        // again rather than read twice.
        assertNotSame(first, asked(ACCESS_NETWORK_STATE));
        host.grantAll(); // granted in the prompt, which runs no onStart: the service is bound for START
        a.onRequestPermissionsResult(1232, new String[]{ACCESS_NETWORK_STATE}, new int[]{0});
        // With GPS still off, the next started activity is location settings, opened for result
        // under the same code 1232.
        Host.idle(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(1232).getAction());

        // ready builds a new Host and activity with everything granted and GPS on; the activity
        // above is left behind.
        ready();
        assertEquals("START", text(R.id.buttonStart));
        // No test here records a purchase in the billing stub, so the non-pro info is expected to
        // be visible.
        assertEquals(View.VISIBLE, shown(R.id.infoNonPro));
    }

    @Test
    public void settings() {
        ready();
        // The rate is stored before settings open, so the screen must read preferences when it
        // opens; numbers are shown with a comma, and EntryTax, which is not stored, is expected to
        // show 4,00.
        a.getPreferences(Activity.MODE_PRIVATE).edit().putFloat("RateCity", 3.25f).commit();
        clickIn(R.id.menuStartOptions, R.id.buttonSettings);
        assertEquals(3, screen());
        assertEquals("4,00", text(R.id.settingEntryTax));
        assertEquals("3,25", text(R.id.settingRateCity));
        // Tapping a row loads its value into the two pickers: 3.25 splits into 3 on pickerPLN and
        // 25 on pickerGR.
        click(a.findViewById(R.id.settingRateCityRow));
        assertEquals(3, picker(R.id.pickerPLN).getValue());
        assertEquals(25, picker(R.id.pickerGR).getValue());
        // The text follows a picker change at once: moving from 25 to 40 gives 3,40.
        scroll(R.id.pickerGR, 40);
        assertEquals("3,40", text(R.id.settingRateCity));
        // The same pickers now edit SwitchSpeed, so 7 on pickerPLN is stored as 7.
        click(a.findViewById(R.id.settingSwitchSpeedRow));
        scroll(R.id.pickerPLN, 7);
        set(R.id.settingEntryTax, "");
        set(R.id.settingRateOfCity, "-2");
        set(R.id.settingWaitingTax, "0");
        // Back commits the screen, but the three entries typed above are not taken as typed: the
        // asserts expect 4 for the empty EntryTax, 4 for RateOfCity after -2 and 35 for WaitingTax
        // after 0.
        back();
        SharedPreferences p = a.getPreferences(Activity.MODE_PRIVATE);
        assertEquals(4f, p.getFloat("EntryTax", 0), 0);
        assertEquals(3.4f, p.getFloat("RateCity", 0), 1e-6);
        assertEquals(4f, p.getFloat("RateOfCity", 0), 0);
        assertEquals(35f, p.getFloat("WaitingTax", 0), 0);
        assertEquals(7f, p.getFloat("SwitchSpeed", 0), 0);

        ride();
        clickIn(R.id.menuRunningOptions, R.id.buttonSettings);
        click(a.findViewById(R.id.settingSwitchSpeedRow));
        // SwitchSpeed is locked once a ride has begun: moving to 9 brings a toast, and both the
        // picker and its text go back to 7.
        scroll(R.id.pickerPLN, 9);
        assertEquals("To ustawienie można zmienić tylko przed rozpoczęciem jazdy", ShadowToast.getTextOfLatestToast());
        assertEquals(7, picker(R.id.pickerPLN).getValue());
        assertEquals("7,00", text(R.id.settingSwitchSpeed));
        set(R.id.settingEntryTax, "6.5");
        // EntryTax typed with a dot, 6.5, is accepted on back, and with no distance driven yet the
        // running total equals the new entry fee, 6,50.
        back();
        assertEquals(1, screen());
        assertEquals("6,50", run(R.id.total));
    }

    @Test
    public void about() {
        ready();
        // label searches only the given flipper child, so each click also pins down the screen on
        // which the caption lives.
        click(label(0, "O PROGRAMIE"));
        assertEquals(4, screen());
        assertEquals(View.VISIBLE, shown(R.id.aboutVersionStandard));
        assertEquals(View.VISIBLE, shown(R.id.probutton));
        // The TELVATEC caption opens a web page with ACTION_VIEW; the scheme check accepts both
        // http and https.
        click(label(4, "TELVATEC"));
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getData().getScheme().startsWith("http"));
        click(label(4, "WSTECZ"));
        assertEquals(0, screen());
    }

    @Test
    public void buyPro() {
        ready();
        click(label(0, "O PROGRAMIE"));
        // performClick is called directly, not through click, because click would idle the looper
        // and run the queued store answer before the check below.
        a.findViewById(R.id.probutton).performClick();
        assertFalse("no purchase launched", shadowOf(a.getMainLooper()).isIdle()); // the store's answer is queued
        // The billing stub always answers USER_CANCELED, so after it runs the standard version and
        // the non-pro info stay.
        Host.idle(0);
        assertEquals(View.VISIBLE, shown(R.id.aboutVersionStandard));
        click(label(4, "WSTECZ"));
        assertEquals(View.VISIBLE, shown(R.id.infoNonPro));
    }

    @Test
    public void gpsStatus() {
        ready();
        ride();
        // Losing GPS mid-ride is expected to relabel the button and open location settings for
        // result under 1232.
        host.gps(false);
        assertEquals("WŁĄCZ GPS", text(R.id.buttonStart));
        Intent settings = nextStarted(1232);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Returning from settings cancelled while GPS is still off brings up the Stop? dialog.
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, new Intent());
        Host.idle(0);
        assertEquals("Stop?", shadowOf(dialog()).getTitle().toString());
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE)); // NIE
        // Declining the stop is expected to open location settings once more.
        nextStarted(1232);
        host.gps(true);
        assertNotEquals("WŁĄCZ GPS", text(R.id.buttonStart));

        // While paused, a GPS loss is expected to bring the activity back with action checkgps
        // through a plain startActivity, which Robolectric records with request code -1, and never
        // for result.
        host.controller.pause();
        host.gps(false);
        Intent up = nextStarted(-1);
        assertEquals("checkgps", up.getAction());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // A fresh activity launched with that intent opens location settings for result at once.
        a = host.launch(up);
        nextStarted(1232);
    }

    @Test
    public void backKey() {
        ready();
        click(label(0, "O PROGRAMIE"));
        // Back from about returns to the start screen. During a ride, back from settings or the
        // map returns to running, and back on running asks Stop?.
        back();
        assertEquals(0, screen());
        ride();
        clickIn(R.id.menuRunningOptions, R.id.buttonSettings);
        back();
        assertEquals(1, screen());
        clickIn(R.id.menuRunningOptions, R.id.buttonMap);
        assertEquals(5, screen());
        back();
        assertEquals(1, screen());
        back();
        assertEquals("Stop?", shadowOf(dialog()).getTitle().toString());
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE)); // TAK
        assertEquals(2, screen());
        // Back on the ended-ride screen returns to the start screen.
        back();
        assertEquals(0, screen());
    }

    @Test
    public void recreation() {
        ready();
        // The replaced activity is kept to show that it no longer follows GPS: after a second with
        // GPS off, its button still reads START.
        JordanTaxometerUI old = a;
        recreate();
        host.gps(false);
        Host.idle(1000);
        assertEquals("START", old.<TextView>findViewById(R.id.buttonStart).getText().toString()); // its poll ended
        host.gps(true);
        Host.idle(1000);
        ride();
        // Four fixes, each 0.001° further north, 5 s apart.
        drive(0, 4);
        String km = run(R.id.txtChargeDist);
        // Recreating mid-ride keeps the running screen, a nonzero total and the same distance
        // text.
        recreate();
        assertEquals(1, screen());
        assertNotEquals("0,00", run(R.id.total)); // from the restored meter
        assertEquals(km, run(R.id.txtChargeDist));
        clickIn(R.id.menuRunningOptions, R.id.buttonMap);
        click(a.findViewById(R.id.mapTrackingEnabled)); // tracking off, restored before the service is bound
        // Recreated on the map screen, the activity shows the map again.
        recreate();
        assertEquals(5, screen());
        back(); // back to RUNNING only with the map state restored
        assertEquals(1, screen());
        drive(4, 8);
        // Fixes 0 to 7 lie 0.001°, about 111.27 m, apart. With the first fix of a ride skipped, as
        // ServiceFilterTest expects, six gaps give about 668 m, shown as 0,67 km, so no step was
        // lost across the recreations.
        assertEquals("0,67 km", run(R.id.txtChargeDist));
    }

    private void launch(Host h) { host = h; a = h.launch(null); }
    private void ready() { launch(new Host().grantAll().gps(true)); }
    private void ride() { click(a.findViewById(R.id.buttonStart)); host.deliverStarts(); Host.idle(10); }
    /**
     * The controller destroys the activity and builds a new one, so a must be fetched from it
     * again.
     */
    private void recreate() { host.controller.recreate(); a = host.controller.get(); Host.idle(0); }
    private void drive(int from, int to) {
        for (int i = from; i < to; i++) { host.fix(52.2 + i * 0.001, 21.0, 5); Host.idle(5000); }
    }
    /**
     * performClick returns true only when a click listener ran, so the assert fails on a view that
     * ignores clicks.
     */
    private void click(View v) { assertTrue(v.performClick()); Host.idle(0); }
    private void clickIn(int parent, int id) { click(a.findViewById(parent).findViewById(id)); }
    /**
     * onKeyDown is called directly, so only the activity's own back handling runs, not the
     * window's key dispatch.
     */
    private void back() { a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); Host.idle(0); }
    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    /**
     * Searches under menu_running only, so a view with the same id on another screen is never
     * returned.
     */
    private String run(int id) { return ((TextView) a.findViewById(R.id.menu_running).findViewById(id)).getText().toString(); }
    private void set(int id, String s) { ((TextView) a.findViewById(id)).setText(s); }
    private int shown(int id) { return a.findViewById(id).getVisibility(); }
    private int screen() { return ((ViewFlipper) a.findViewById(R.id.viewswitcher)).getDisplayedChild(); }
    private AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    private NumberPicker picker(int id) { return a.findViewById(id); }

    /**
     * Pops the next started activity and checks its request code, where -1 marks a plain
     * startActivity; if nothing was started, reading r fails the test.
     */
    private Intent nextStarted(int requestCode) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        return r.intent;
    }

    /**
     * Checks only the latest request: code 1232 and exactly this one permission.
     */
    private PermissionsRequest asked(String permission) {
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(1232, r.requestCode);
        assertArrayEquals(new String[]{permission}, r.requestedPermissions);
        return r;
    }

    // as a user's scroll: the picker moves, then its listener hears of it
    private void scroll(int id, int to) {
        NumberPicker p = picker(id);
        int old = p.getValue();
        p.setValue(to);
        // NumberPicker.setValue does not call the change listener, so the listener taken from the
        // shadow is called by hand with the old and new values.
        shadowOf(p).getOnValueChangeListener().onValueChange(p, old, to);
    }

    /**
     * Returns the first view under that flipper child whose text contains s, ignoring case; if
     * there is none, get(0) throws and the test fails.
     */
    private View label(int screen, String s) {
        ArrayList<View> found = new ArrayList<>();
        ((ViewGroup) a.findViewById(R.id.viewswitcher)).getChildAt(screen).findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
