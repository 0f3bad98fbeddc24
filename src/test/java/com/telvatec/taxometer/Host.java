/*
 * A fresh Host per test resets the default EventBus. The chainable grantAll and gps then prepare
 * the device before launch creates the service, registers its binder for bindService and brings
 * the activity up. Start commands queue inside Robolectric until deliverStarts passes them to the
 * service, and fix injects GPS locations. idle advances the paused main looper so timers and
 * posted work run.
 */
package com.telvatec.taxometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.telvatec.taxometer.gpsutils.TaxometerService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Android system's part for the app under Robolectric: permissions, the GPS provider,
 * creating and binding TaxometerService, delivering its start commands, and GPS fixes.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    public TaxometerService service;
    public ActivityController<JordanTaxometerUI> controller;
    public JordanTaxometerUI activity;

    public Host() {
        // EventBus.getDefault() outlives a test in Robolectric's sandbox: start each with a new one.
        try {
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // Fails the test rather than running with a bus shared between tests.
            throw new AssertionError(e);
        }
    }

    public Host grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE);
        return this;
    }

    public Host gps(boolean on) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        // Runs the main looper so provider changes reach listeners before the caller continues.
        idle(0);
        return this;
    }

    /** Starts the launcher activity (or one started with the given intent) bound to the service. */
    public JordanTaxometerUI launch(Intent intent) {
        // The service exists before the activity, so the binding made during activity setup
        // connects to this very instance.
        service = Robolectric.buildService(TaxometerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TaxometerService.class),
                service.onBind(new Intent(app, TaxometerService.class)));
        // setup drives the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(JordanTaxometerUI.class, intent).setup();
        activity = controller.get();
        idle(0);
        dropBindIntents();
        return activity;
    }

    /** Robolectric lists bind intents among started services; the system starts nothing for them. */
    public void dropBindIntents() {
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    /** Hands the service the intents it was started with, as the system does. */
    public void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            service.onStartCommand(intent, 0, 1);
    }

    public void fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // Both clocks come from Robolectric's clock at delivery, so the fix is stamped as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Runs the main looper so the location callbacks happen now.
        idle(0);
    }

    public static void idle(long millis) {
        // idleFor moves the looper clock forward and runs tasks as they come due; the following
        // idle runs anything due at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
