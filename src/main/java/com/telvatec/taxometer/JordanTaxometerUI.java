/*
 * Runs the taxi meter screen. The activity binds to TaxometerService, which holds the running
 * meter and the recorded route. A Handler task polls every second to refresh the fare, time and
 * GPS labels. LocationEvents arriving over EventBus extend the map track, update the distance and
 * end the ride once a non-pro user reaches 10 km. MenuState records which ViewFlipper screen is
 * shown and updateMenu applies it, while RouteTracker holds the map state. Rates live in
 * activity-private SharedPreferences and are sent to the service when a ride starts or while the
 * meter runs. The meter, menu and map state survive recreation through onSaveInstanceState and
 * initState.
 */
package com.telvatec.taxometer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.telvatec.taxometer.MenuState.MenuScreen;
import com.telvatec.taxometer.billing.BillingDataSource;
import com.telvatec.taxometer.gpsutils.TaxometerService;

import events.LocationEvent;

import meter.TaxRoute;

import taxi.route.RouteState;
import taxi.route.RouteTracker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class JordanTaxometerUI extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Activity-private preferences with float keys EntryTax, RateCity, RateOfCity, WaitingTax and
     * SwitchSpeed and boolean keys SummaryEnabled and ContinousCounting. Every read repeats its
     * default (4, 2, 4, 35, 5, true, false), so the defaults must stay the same everywhere they
     * appear.
     */
    SharedPreferences prefs;
    /**
     * Created in initState. The poll task reposts itself on this handler every 1000 ms. onStart
     * and startCounting start the loop, and onStop and finishRide remove it.
     */
    private Handler handler;
    private Runnable pollTask;

    private MenuState menuState;
    private RouteTracker mapController;
    /**
     * Static, so isRunning can report it without an instance. It is true from onPostResume until
     * the next onPause.
     */
    static boolean running = false;

    /**
     * Stays null until onServiceConnected. Click handlers such as zoneClicked, restartClicked,
     * stopTracking and showMapClicked dereference it directly, so they need the binding made in
     * onStart to have completed.
     */
    private TaxometerService taxometerService = null;
    private boolean serviceBound = false;

    /**
     * Meter snapshot, either restored from saved state or taken by finishRide. The summary and
     * route detail views read it whenever the service meter is not running, and onServiceConnected
     * hands it back to the service.
     */
    private TaxRoute taxState = null;
    private ViewFlipper viewFlipper;

    private BroadcastReceiver gpsReceiver;
    /**
     * Holds "OFF", "lvOn", "SEARCHING", "ON", or whatever status string a GPS broadcast carries.
     * startCounting refuses to start on "OFF" and "SEARCHING".
     */
    private String gpsStatus;

    /**
     * Mirrors the billing observer for the unlock SKU. It controls the non-pro banner, the about
     * screen variants and the 10 km ride limit in checkRideLimit.
     */
    private boolean proUnlocked = false;
    BillingDataSource billing;

    private Context context = this;

    /**
     * Wires the bound service to the activity state. It hands over the restored meter, replays the
     * route onto the map and re-evaluates the map controls once the running state is known.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast only works because the service is local and returns its own LocalBinder
            // from onBind.
            TaxometerService.LocalBinder binder = (TaxometerService.LocalBinder) service;
            taxometerService = binder.getService();
            serviceBound = true;
            taxometerService.setContext(context);

            // After recreation the restored meter is pushed into the service, so the ride
            // continues from the saved snapshot.
            if (taxState != null)
                taxometerService.setMeter(taxState);

            // When the service already holds a track, for example after a rotation, its points are
            // redrawn on the map.
            if (taxometerService.getRoute().size() > 0)
                if (mapController != null)
                    mapController.setPoints(taxometerService.getRoute());

            // Until now taxometerService was null, so initState could only assume the meter was
            // stopped. This call re-applies the Google track controls with the real running state.
            updateMapTrackUi();

            // The service brings the activity up with action "checkgps" when GPS needs a check.
            if ("checkgps".equals(getIntent().getAction()))
                taxometerService.recheckGps();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // Clearing serviceBound here stops onStop from calling unbindService for a connection
            // that is already gone.
            taxometerService = null;
            serviceBound = false;
        }
    };

    /**
     * Setup order matters here. The layout must exist before initState reads views, and prefs must
     * be set before initState because updateMenu reads prefs on the SUMMARY and SETTINGS screens.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jordan_taxometer_ui);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // The map arrives later in onMapReady, which passes it to the mapController that initState
        // creates.
        mapFragment.getMapAsync(this);
        prefs = getPreferences(Context.MODE_PRIVATE);
        initState(savedInstanceState);
        hideSystemUi();

        // Shared billing instance for the single unlock SKU. Purchases started in buyProClicked
        // come back through the observer below.
        billing = BillingDataSource.getInstance(
                (Application)context.getApplicationContext(),
                new String[]{"com.telvatec.taxometer_unlock_full"},
                null,
                null);

        // Each value the SKU observer emits updates proUnlocked and redraws the non-pro banner.
        billing.observeSku("com.telvatec.taxometer_unlock_full").observeForever(v -> setProUnlocked(v));

        updateGpsStatus("GET");
        // Local broadcasts carry a "What" extra. Any value other than "PARAMS" is taken as a new
        // GPS status from the "GpsNewStatus" extra. The receiver is registered only between
        // onStart and onStop.
        gpsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.getStringExtra("What").equals("PARAMS"))
                    updateGpsStatus(intent.getStringExtra("GpsNewStatus"));
            }
        };

        viewFlipper = findViewById(R.id.viewswitcher);

        // The listener removes itself on the first layout pass and does nothing else.
        viewFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    viewFlipper.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    viewFlipper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Both pickers are set up once here. loadPickers sets them up again and loads values
        // whenever a settings row is selected.
        setupPricePicker(findViewById(R.id.pickerPLN));
        setupPricePicker(findViewById(R.id.pickerGR));

        // On API 28 and up, FOREGROUND_SERVICE is requested with request code 102.
        // onRequestPermissionsResult repeats the request whenever it is denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE)
                    != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission yet. Request it from the user.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.FOREGROUND_SERVICE},
                        102);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back navigation depends on the current screen. Settings and about go back, summary restarts,
     * and start stops tracking and then lets the system handle back. On other screens an open map
     * closes the map, and a running meter opens the stop confirmation. The else-if chain is the
     * whole body of the key check, so other keys fall straight through to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            if (menuState.screen == MenuScreen.SETTINGS) {
                settingsBackClicked(getWindow().getDecorView().findViewById(android.R.id.content));
                return true;
            } else if (menuState.screen == MenuScreen.ABOUT) {
                aboutBackClicked(getWindow().getDecorView().findViewById(android.R.id.content));
                return true;
            } else if (menuState.screen == MenuScreen.SUMMARY) {
                restartClicked(getWindow().getDecorView().findViewById(android.R.id.content));
                return true;
            } else if (menuState.screen == MenuScreen.START) {
                // There is no return here, so after tracking stops, back still reaches the default
                // handling.
                stopTracking();
            } else if (mapController.state.showRoute) {
                mapBackClicked(getWindow().getDecorView().findViewById(android.R.id.content));
                return true;
            } else if (taxometerService.isMeterRunning()) {
                stopClicked(getWindow().getDecorView().findViewById(android.R.id.content));
                return true;
            }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        running = false;
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        running = true;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Request code 1232 comes from requestPermission. On a grant, startCounting runs again and
     * either asks for the next missing permission or starts the ride. For example, with INTERNET
     * and ACCESS_FINE_LOCATION both missing, INTERNET is asked for first, the grant reruns
     * startCounting, and that asks for ACCESS_FINE_LOCATION. Code 102 is the foreground-service
     * request from onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1232) { // permissions
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                startCounting(null);
            else
                showPermissionDenied();
        } else
        if (requestCode == 102)
            if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                // On a denial of code 102 a toast is shown, and on API 28 and up the request is
                // raised again.
                Toast.makeText(this,
                        "Zgoda jest konieczna by program działał podczas całego kurusu.", Toast.LENGTH_LONG).show();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.FOREGROUND_SERVICE},
                            102);
            }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        refreshSummary(false);
    }

    /**
     * Keys here must match the ones initState reads. If settings are open, a forced save stores
     * the form, because saveSettings would otherwise load the stored values over the edits.
     * TAX_STATE is written only while the service is bound, so a restore can find it absent.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (menuState.screen.equals(MenuScreen.SETTINGS))
            saveSettings(true);
        if (taxometerService != null)
            savedInstanceState.putSerializable("TAX_STATE", taxometerService.getMeter());
        savedInstanceState.putSerializable("MENU_STATE", menuState);
        savedInstanceState.putParcelable("MAP_STATE", mapController.getState());

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ArrayList<String> needed = missingPermissions();

        // A missing permission is asked for, and the receiver, the poll task and the service binding
        // still follow: a grant in the prompt runs no onStart, and startCounting then needs the
        // service. onStop unbinds only when serviceBound is set.
        if (!needed.isEmpty()) {
            requestPermission(needed.get(0));
        }

        // Keeps the display on while the activity is started.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver,
                new IntentFilter("com.telvatec.taxometer.GPS_POS_UPDATED"));
        // Removing before posting leaves at most one pending copy of the poll task, even if
        // startCounting already queued one.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 1000);

        // EventBus throws when the same subscriber registers twice, and the catch absorbs that.
        // Because the subscriber is sticky, the last LocationEvent is delivered right after
        // registering.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception ignored) {
        }

        Intent serviceIntent = new Intent(this, TaxometerService.class);
        // BIND_AUTO_CREATE creates the service if needed. The binder arrives later in
        // onServiceConnected, not during this call.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Undoes what onStart set up: the GPS receiver, the poll loop, the EventBus subscription
        // and, if still held, the service binding.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver);
        handler.removeCallbacks(pollTask);
        super.onStop();
        EventBus.getDefault().unregister(this);

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * The handler and poll task must exist before anything can post them. A restore rebuilds
     * RouteTracker from the saved RouteState and redraws the summary from taxState. No service is
     * bound yet, so every meter query falls back to the snapshot. A fresh start creates default
     * state with the entry-fee row preselected.
     */
    private void initState(Bundle savedInstanceState) {
        this.handler = new Handler();
        // Each run refreshes the screen and schedules the next run, so the loop keeps going every
        // second until a removeCallbacks stops it.
        this.pollTask = new Runnable() {
            public void run() {
                tick();
                handler.removeCallbacks(pollTask);
                handler.postDelayed(pollTask, 1000);
            }
        };
        this.updateGpsStatus("GET");
        ((TextView) findViewById(R.id.buttonChangeZone)).setText(
                Html.fromHtml("<font color=#99B837>MIASTO</font><br><small><font color=#787878>ZA MIASTEM</font></small>"));

        if (savedInstanceState != null) {
            // Restore value of members from saved state
            menuState = (MenuState) savedInstanceState.getSerializable("MENU_STATE");
            // TAX_STATE is missing when the service was not bound at save time, and taxState then
            // stays null.
            if (savedInstanceState.getSerializable("TAX_STATE") != null)
                taxState = (TaxRoute) savedInstanceState.getSerializable("TAX_STATE");
            RouteState mapState = savedInstanceState.getParcelable("MAP_STATE");

            mapController = new RouteTracker(this, mapState);

            refreshSummary(false);
            updateMapTrackUi();
            setTrackProgressVisible(false);
            // With fitBounds false and no bound service, setTrackingEnabled only refits the camera
            // and leaves the saved flag unchanged.
            setTrackingEnabled(mapController.state.fitBounds);
        } else {
            // Initialize members with default values for a new instance
            menuState = new MenuState();
            mapController = new RouteTracker(this, null);
            // Makes the settings screen open with the entry-fee row highlighted and its value
            // loaded into the pickers.
            menuState.selectedRowId = R.id.settingEntryTaxRow;
        }

        updateMenu();
    }

    /**
     * The Google track label is green while a Google route is saved and grey otherwise. The Google
     * track controls are hidden while the meter runs and shown, with the spinner off, when it does
     * not.
     */
    private void updateMapTrackUi() {
        if (mapController.state.routeSaved)
            ((TextView) findViewById(R.id.mapShowGoogleTrack)).setTextColor(Color.parseColor("#99B837"));
        else
            ((TextView) findViewById(R.id.mapShowGoogleTrack)).
                    setTextColor(Color.parseColor("#787878"));
        refreshSummary(false);

        if ((taxometerService != null) && taxometerService.isMeterRunning())
            findViewById(R.id.mapShowGoogleTrackLayout).setVisibility(View.GONE);
        else {
            findViewById(R.id.mapShowGoogleTrackLayout).setVisibility(View.VISIBLE);
            setTrackProgressVisible(false);
            setTrackingEnabled(mapController.state.fitBounds);
        }
    }

    /**
     * Checks four permissions in a fixed order and returns the missing ones, or an empty list when
     * all are granted. Callers request only the first entry, so this order is the order the user
     * is asked in.
     */
    private ArrayList<String> missingPermissions()
    {
        ArrayList<String> result = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            result.add(Manifest.permission.INTERNET);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            result.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            result.add(Manifest.permission.WAKE_LOCK);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            result.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        return result;
    }

    // SETTINGS __________________________________________________________

    public void settingsClicked(View v) {
        // The screen is set to SETTINGS before saveSettings(false) runs, so both that call and the
        // one inside updateMenu load stored values into the form instead of saving it.
        menuState.setScreen(MenuScreen.SETTINGS);
        updateMenu();
        saveSettings(false);
        hideSystemUi();
    }

    public void settingsBackClicked(View v) {
        // goBack runs before saveSettings. Unless it leaves the screen at SETTINGS, the form is
        // parsed and stored rather than reloaded.
        menuState.goBack();
        saveSettings(false);
        updateMenu();
        hideSystemUi();
    }

    public void aboutClicked(View v) {
        menuState.setScreen(MenuScreen.ABOUT);
        updateMenu();
    }

    public void buyProClicked(View v) {
        // The purchase result is not handled here. It reaches setProUnlocked through the SKU
        // observer set up in onCreate.
        billing.startPurchase((Activity)context, "com.telvatec.taxometer_unlock_full");
    }

    public void aboutBackClicked(View v) {
        menuState.goBack();
        updateMenu();
    }

    public void aboutJordanLogoClicked(View v) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse("http://vendor.example"));
        startActivity(intent);
    }


    /**
     * The local inCity flag and the service zone are toggled separately, one step each. updateMenu
     * redraws the zone label only on the RUNNING screen. restartClicked sets inCity back to true
     * next to resetMeter.
     */
    public void zoneClicked(View v) {

        menuState.inCity = !menuState.inCity;
        updateMenu();
        taxometerService.toggleZone();
    }

    /**
     * Gates a new ride in three steps. First any missing permission is requested, and the grant
     * callback reruns this method. Then "OFF" asks the service to recheck GPS, and "SEARCHING"
     * returns silently. Only after that are the stored rates sent to the service and tracking
     * started. Every other status, including "ON", passes the GPS checks.
     */
    public void startCounting(View v) {
        ArrayList<String> needed = missingPermissions();

        if (!needed.isEmpty()) {
            requestPermission(needed.get(0));
            return;
        }

        if (gpsStatus.equals("OFF")) {
            taxometerService.recheckGps();
            return;
        } else if (gpsStatus.equals("SEARCHING"))
            return;


        menuState.tickCount = 0;
        // Sends the stored rates to the service with the same defaults saveSettings applies.
        // SwitchSpeed goes separately to startTracking.
        taxometerService.updateRates(prefs.getFloat("EntryTax", 4),
                prefs.getFloat("RateCity", 2),
                prefs.getFloat("RateOfCity", 4),
                prefs.getFloat("WaitingTax", 35));
        taxometerService.startTracking(prefs.getFloat("SwitchSpeed", 5));

        // Clears the old track and any saved Google route from the map before the new ride begins.
        this.mapController.reset();
        setTrackingEnabled(true);
        setGoogleTrack(false, false);

        menuState.setScreen(MenuScreen.RUNNING);
        updateMenu();

        // Restarts the poll loop, since finishRide removes it.
        this.handler.removeCallbacks(pollTask);
        this.handler.postDelayed(pollTask, 1000);

        menuState.distance = 0;
        // With distance reset, a forced refresh recomputes the total at once instead of waiting
        // for a full minute.
        refreshSummary(true);
    }

    /**
     * Runs every second. It re-reads the GPS provider and, while the meter runs, refreshes the
     * summary. The continuousCounting flag is passed as the refresh flag, so when it is false the
     * total is recomputed only when elapsed seconds are a multiple of 60. At 125 s the total stays
     * as it is; at 180 s it is recomputed.
     */
    void tick() {
        updateGpsStatus("GET");

        if ((taxometerService != null) && (taxometerService.isMeterRunning()))
            refreshSummary(menuState.continuousCounting);

        menuState.tickCount++;
        if (menuState.tickCount < 60) return;
        menuState.tickCount = 0;
    }

    /**
     * "Ponów" reruns startCounting, which again asks for the first permission still missing.
     * "Anuluj" only closes the dialog.
     */
    void showPermissionDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage("Zgoda jeest konieczna do działania aplikacji.");

        builder.setNegativeButton("Anuluj",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });


        builder.setPositiveButton("Ponów",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startCounting(null);
                    }
                }
        );

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapController.attachMap(googleMap);
    }

    /**
     * Formats to two decimals with a comma separator: 4 becomes "4,00" and 0.5 becomes "0,50". The
     * replace only matters when the locale's separator is a dot.
     */
    String formatMoney(double value) {
        return new DecimalFormat("#0.00").format(value).replace('.', ',');
    }

    /**
     * "GET" is resolved against the GPS provider to "lvOn" or "OFF". If that lookup throws, the
     * status stays "GET", no label branch matches and the start button keeps its old text. Any
     * other string, such as a broadcast status, is stored as given.
     */
    void updateGpsStatus(String status) {

        if (status.equals("GET")) {
            try {
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    status = "lvOn";
                else
                    status = "OFF";
            } catch (Exception ex) {
            }
        }
        this.gpsStatus = status;

        if (status.equals("OFF")) {
            ((TextView) findViewById(R.id.buttonStart)).setText("WŁĄCZ GPS");
            ((TextView) findViewById(R.id.buttonStart)).setTextSize(70);
        } else if (status.equals("lvOn")) {
            ((TextView) findViewById(R.id.buttonStart)).setText("START");
            ((TextView) findViewById(R.id.buttonStart)).setTextSize(80);
        } else if (status.equals("SEARCHING") || status.equals("ON")) {
            ((TextView) findViewById(R.id.buttonStart)).setText("Szukam GPS...");
            ((TextView) findViewById(R.id.buttonStart)).setTextSize(60);
        }
    }

    /**
     * Requests a Google route only once the track is far enough from its start. Otherwise it
     * toggles the saved-route state through setGoogleTrack.
     */
    public void showGoogleTrack(View v) {
        if (!mapController.isFarFromStart())
            showToast("Zbyt mały dystans żeby wyliczyć trasę Google.");
        else
            setGoogleTrack(!mapController.state.routeSaved, false);
    }

    /**
     * While the meter runs, the Google track controls are hidden. After the ride they are shown
     * and camera tracking is turned on before the map opens.
     */
    public void showMapClicked(View v) {
        if (taxometerService.isMeterRunning())
            findViewById(R.id.mapShowGoogleTrackLayout).setVisibility(View.GONE);
        else {
            findViewById(R.id.mapShowGoogleTrackLayout).setVisibility(View.VISIBLE);
            setTrackProgressVisible(false);
            setTrackingEnabled(true);
        }
        showMapView();
    }

    public void mapBackClicked(View v) {
        // showRoute is cleared first, because onKeyDown checks it to decide whether back closes
        // the map.
        mapController.state.showRoute = false;
        menuState.goBack();
        updateMenu();
        hideSystemUi();
        refreshSummary(true);
    }

    /**
     * Turning tracking off is honoured only while the meter runs. Otherwise the camera is just
     * refitted and fitBounds keeps its value, so after a ride toogleTracking leaves tracking on.
     * Turning it on marks the label green, sets fitBounds and fits the camera at once.
     */
    public void setTrackingEnabled(boolean enabled) {
        if (!enabled) {
            // On a restore the service is bound only later, in onStart.
            if ((taxometerService == null) || !taxometerService.isMeterRunning()) {
                mapController.fitCamera();
                return;
            }
            ((TextView) findViewById(R.id.mapTrackingEnabled)).setTextColor(Color.parseColor("#787878"));
            mapController.state.fitBounds = false;
        } else {
            ((TextView) findViewById(R.id.mapTrackingEnabled)).setTextColor(Color.parseColor("#99B837"));
            mapController.state.fitBounds = true;
            mapController.fitCamera();
        }
    }

    public void toogleTracking(View v) {
        setTrackingEnabled(!mapController.state.fitBounds);
    }

    /**
     * With empty set, updateRoute is skipped and the call just applies the state. If updateRoute
     * returns false, orientation is locked to the current one and the progress spinner shows.
     * Otherwise the lock and spinner are cleared and enabled is recorded as routeSaved.
     */
    public void setGoogleTrack(boolean enabled, boolean empty) {
        boolean block = false;
        if (!empty)
            block = !mapController.updateRoute(this, enabled);

        if (block) {
            setOrientationLock(true);
            setTrackProgressVisible(true);
        } else {
            setOrientationLock(false);
            setTrackProgressVisible(false);
            mapController.state.routeSaved = enabled;
            updateMapTrackUi();
            refreshSummary(false);
        }
    }


    private void setProUnlocked(Boolean proUnlocked) {
        this.proUnlocked = proUnlocked;
        updateNonProBanner();
    }

    /**
     * Holds the last toast so showToast can cancel it, keeping at most one message on screen.
     */
    private Toast toast = null;

    public void showToast(String message) {
        if (toast != null)
            toast.cancel();

        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The banner exists only on the START screen. A lookup failure is swallowed.
     */
    public void updateNonProBanner() {
        if (menuState.screen == MenuScreen.START)
            try {
                findViewById(R.id.infoNonPro).setVisibility(this.proUnlocked ? View.GONE : View.VISIBLE);
            } catch (Exception e) {
            }
    }

    /**
     * Remembers the child being left, switches the flipper to the index of menuState's screen,
     * then adjusts that screen's views. Each screen has its own options bar reusing the same
     * button ids, so every lookup is scoped to that bar's container.
     */
    public void updateMenu() {
        ViewFlipper flipper = findViewById(R.id.viewswitcher);
        // The child shown before the switch is handed to menuState before it is replaced.
        menuState.rememberChild(flipper.getDisplayedChild());


        flipper.setDisplayedChild(menuState.screen.flipperIndex());

        switch (menuState.screen) {
            case START:
                findViewById(R.id.menuStartOptions).findViewById(R.id.buttonMap).setVisibility(View.GONE);
                findViewById(R.id.menuStartOptions).findViewById(R.id.buttonRestert).setVisibility(View.GONE);
                findViewById(R.id.menuStartOptions).findViewById(R.id.buttonSettings).setVisibility(View.VISIBLE);
                try {
                    findViewById(R.id.infoNonPro).setVisibility(this.proUnlocked ? View.GONE : View.VISIBLE);
                } catch (Exception e) {
                }
                break;
            case RUNNING:
                findViewById(R.id.menuRunningOptions).findViewById(R.id.buttonMap).setVisibility(View.VISIBLE);
                findViewById(R.id.menuRunningOptions).findViewById(R.id.buttonRestert).setVisibility(View.GONE);
                findViewById(R.id.menuRunningOptions).findViewById(R.id.buttonSettings).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.menu_running).findViewById(R.id.summaryRateDescription)).setText("STAWKA ");
                findViewById(R.id.menu_summary).findViewById(R.id.txtChargeTariff).setVisibility(View.VISIBLE);

                // The zone label shows the active zone in green and large and the other zone small
                // and grey, matching menuState.inCity.
                if (menuState.inCity)
                    ((TextView) findViewById(R.id.buttonChangeZone)).setText(
                            Html.fromHtml("<font color=#99B837>MIASTO</font><br><small><font color=#787878>ZA MIASTEM</font></small>"));
                else
                    ((TextView) findViewById(R.id.buttonChangeZone)).setText(
                            Html.fromHtml("<small><font color=#787878>MIASTO</font></small><br><font color=#99B837>ZA MIASTEM</font>"));
                break;
            case SUMMARY:
                findViewById(R.id.menuSummaryOptions).findViewById(R.id.buttonMap).setVisibility(View.VISIBLE);
                findViewById(R.id.menuSummaryOptions).findViewById(R.id.buttonRestert).setVisibility(View.VISIBLE);
                findViewById(R.id.menuSummaryOptions).findViewById(R.id.buttonSettings).setVisibility(View.GONE);

                ((TextView) findViewById(R.id.menu_summary).findViewById(R.id.summaryRateDescription)).setText("PODSUMOWANIE KURSU");
                findViewById(R.id.menu_summary).findViewById(R.id.txtChargeTariff).setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the summary table's space in the layout when
                // summaries are disabled.
                findViewById(R.id.stopSummaryData).setVisibility(prefs.getBoolean("SummaryEnabled", true) ? View.VISIBLE : View.INVISIBLE);
                fillSummaryTable();
                refreshSummary(true);
                break;
            case SETTINGS:
                // The screen is SETTINGS here, so this call fills the form from stored values.
                saveSettings(false);
                break;
            case ABOUT:
                ((TextView) findViewById(R.id.about_start)).setText(Html.fromHtml("3. Rozpoczynając kurs kliknij <font color=#99B837>START</font>"));
                ((TextView) findViewById(R.id.about_stop)).setText(Html.fromHtml("5. Kończąc kurs kliknij <font color=#D29B24>STOP</font>"));
                findViewById(R.id.aboutVersionPro).setVisibility(proUnlocked?View.VISIBLE:View.GONE);
                findViewById(R.id.aboutVersionStandard).setVisibility(!proUnlocked?View.VISIBLE:View.GONE);
                findViewById(R.id.probutton).setVisibility(!proUnlocked?View.VISIBLE:View.GONE);
                break;
            // There is no break at the end, but this is the last case, so nothing falls through.
            case MAP:
                // The map size is read once its layout has been measured
                findViewById(R.id.map).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            findViewById(R.id.map).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        else
                            findViewById(R.id.map).getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        mapController.width = findViewById(R.id.map).getMeasuredWidth();
                        mapController.height = findViewById(R.id.map).getMeasuredHeight();

                        // cameraIdle is set only after width and height are stored from the
                        // measured map view.
                        mapController.cameraIdle = true;
                    }
                });
        }
    }

    private void showMapView() {
        // Does nothing when the map controller is not enabled, so the screen stays where it is.
        if (!mapController.isEnabled()) return;
        mapController.state.showRoute = true;
        mapController.updateMarkers();

        menuState.setScreen(MenuScreen.MAP);

        updateMenu();
        refreshSummary(false);

        hideSystemUi();
    }

    public void closeKeybord(View v) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void stopClicked(View v) {
        confirmStop("BUTTON");
    }

    // Fills the form from the stored values while the settings screen is open,
    // otherwise (or when forced) stores the form values.
    private void saveSettings(boolean forceSave) {

        TextView entryTax = findViewById(R.id.settingEntryTax);
        TextView rateCity = findViewById(R.id.settingRateCity);
        TextView rate = findViewById(R.id.settingRateOfCity);
        TextView waitingTax = findViewById(R.id.settingWaitingTax);
        TextView switchSpeed = findViewById(R.id.settingSwitchSpeed);
        CheckBox sumary = findViewById(R.id.settingSumaryEnabled);
        Switch continousCounting = findViewById(R.id.settingContinousCounting);

        // The form is parsed when forced or when the settings screen is no longer shown.
        // Unparsable text becomes -1 and is then replaced by the default, for example "abc" as
        // entry fee becomes 4. A zero waiting tax also falls back to 35, while a zero entry fee or
        // zero rate is kept.
        if (forceSave || (menuState.screen != MenuScreen.SETTINGS)) {
            closeKeybord(null);
            SharedPreferences.Editor editor = prefs.edit();
            float value;
            try {
                // Comma input such as "4,50" is turned into "4.50" before parsing.
                value = Float.parseFloat(entryTax.getText().toString().replace(',', '.'));
            } catch (Exception e) {
                value = -1;
            }
            if (value < 0) value = 4;
            editor.putFloat("EntryTax", value);

            try {
                value = Float.parseFloat(rateCity.getText().toString().replace(',', '.'));
            } catch (Exception e) {
                value = -1;
            }
            if (value < 0) value = 2;
            editor.putFloat("RateCity", value);

            try {
                value = Float.parseFloat(rate.getText().toString().replace(',', '.'));
            } catch (Exception e) {
                value = -1;
            }
            if (value < 0) value = 4;
            editor.putFloat("RateOfCity", value);

            try {
                value = Float.parseFloat(waitingTax.getText().toString().replace(',', '.'));
            } catch (Exception e) {
                value = -1;
            }
            if (value <= 0) value = 35;
            editor.putFloat("WaitingTax", value);

            try {
                value = Float.parseFloat(switchSpeed.getText().toString().replace(',', '.'));
            } catch (Exception e) {
                value = -1;
            }
            if (value < 0) value = 5;
            editor.putFloat("SwitchSpeed", value);

            editor.putBoolean("SummaryEnabled", sumary.isChecked());
            // The stored flag is the inverse of the switch: a checked switch stores
            // continuousCounting false. The form load reverses this with the same negation.
            menuState.continuousCounting = !continousCounting.isChecked();
            editor.putBoolean("ContinousCounting", menuState.continuousCounting);

            // commit writes synchronously before the rates are read back below.
            editor.commit();

            // A running meter picks up edited rates at once, and the forced refresh recomputes the
            // total. This dereferences the service, so saving needs the binding.
            if (taxometerService.isMeterRunning()) {
                taxometerService.updateRates(
                        prefs.getFloat("EntryTax", 4),
                        prefs.getFloat("RateCity", 2),
                        prefs.getFloat("RateOfCity", 4),
                        prefs.getFloat("WaitingTax", 35));
                refreshSummary(true);
            }
        } else {
            // Every field, switch speed included, is shown in money format with two decimals.
            // readPriceFromView relies on that format to split it into two numbers.
            entryTax.setText(formatMoney(prefs.getFloat("EntryTax", 4)));
            rateCity.setText(formatMoney(prefs.getFloat("RateCity", 2)));
            rate.setText(formatMoney(prefs.getFloat("RateOfCity", 4)));
            waitingTax.setText(formatMoney(prefs.getFloat("WaitingTax", 35)));
            switchSpeed.setText(formatMoney(prefs.getFloat("SwitchSpeed", 5)));
            sumary.setChecked(prefs.getBoolean("SummaryEnabled", true));
            continousCounting.setChecked(!prefs.getBoolean("ContinousCounting", false));

            // Re-highlights the last selected row and loads its value into the pickers.
            settingsRowCilcked(findViewById(menuState.selectedRowId));
        }
    }

    /**
     * Returns to a fresh start screen. The total shows zero, the zone label shows the city, and
     * the service meter is reset with the local zone flag set back to city.
     */
    public void restartClicked(View v) {
        ((TextView) findViewById(R.id.total)).setText(formatMoney(0));
        ((TextView) findViewById(R.id.buttonChangeZone)).setText(
                Html.fromHtml("<font color=#99B837>MIASTO</font><br><small><font color=#787878>ZA MIASTEM</font></small>"));

        menuState.setScreen(MenuScreen.START);
        updateMenu();

        taxometerService.resetMeter();
        menuState.inCity = true;
    }

    /**
     * Below API 16 the window fullscreen flag is used, and on newer versions the decor view flag
     * is used. Both branches then hide the action bar.
     */
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        getActionBar().hide();
    }

    /**
     * Uses the live service meter while a ride runs and the snapshot otherwise, and returns with
     * the table unchanged when neither exists. The first two getChargeAmount and getValue
     * arguments pick the row: (true, true) stop, (true, false) city and (false, false) out of
     * city.
     */
    private void fillSummaryTable() {
        TaxRoute meter;
        double distance;
        if ((taxometerService != null) && taxometerService.isMeterRunning()) {
            meter = taxometerService.getMeter();
            distance = taxometerService.getDistance();
        } else {
            meter = taxState;
            distance = menuState.distance;
        }

        if (meter == null) return;

        TableLayout table = findViewById(R.id.stopSummaryData);

        ((TextView)table.findViewById(R.id.textSumEntryVal)).setText(formatMoney(meter.getEntryFee()));

        // The charge amount is multiplied by 60, cut to a whole number and multiplied by 1000 for
        // formatDuration. An amount of 2.5 gives 150, then 150000 ms, shown as "00:02".
        double summaryStop = meter.getChargeAmount(true, true, menuState.continuousCounting, distance) * 60D;
        ((TextView)table.findViewById(R.id.textSumStopCharge)).setText(formatDuration((long)summaryStop * 1000, true, false));
        ((TextView)table.findViewById(R.id.textSumStopRate)).setText(formatMoney(meter.getRate("WAIT")));
        ((TextView)table.findViewById(R.id.textSumStopVal)).setText(formatMoney(meter.getValue(true, true, menuState.continuousCounting, distance)));

        ((TextView)table.findViewById(R.id.textSumCityCharge)).setText(formatMoney(meter.getChargeAmount(true, false, menuState.continuousCounting, distance)));
        ((TextView)table.findViewById(R.id.textSumCityRate)).setText(formatMoney(meter.getRate("CITY")));
        ((TextView)table.findViewById(R.id.textSumCityVal)).setText(formatMoney(meter.getValue(true, false, menuState.continuousCounting, distance)));

        ((TextView)table.findViewById(R.id.textSumOfCityCharge)).setText(formatMoney(meter.getChargeAmount(false, false, menuState.continuousCounting, distance)));
        ((TextView)table.findViewById(R.id.textSumOfCityRate)).setText(formatMoney(meter.getRate("OFCITY")));
        ((TextView)table.findViewById(R.id.textSumOfCityVal)).setText(formatMoney(meter.getValue(false, false, menuState.continuousCounting, distance)));
    }

    /**
     * The summary row only flips its checkbox. A price row becomes the selected field, and any
     * other id is ignored. The selected row gets the border and every other child of the settings
     * table goes black, which needs every child to be a TableRow. The field's value is then loaded
     * into the pickers.
     */
    public void settingsRowCilcked(View view) {
        switch(view.getId())
        {
            case R.id.settingSumaryEnabledRow:
                CheckBox checkBox = findViewById(R.id.settingSumaryEnabled);
                checkBox.setChecked(!checkBox.isChecked());
                return;
            case R.id.settingEntryTaxRow:
                menuState.selectedFieldId = R.id.settingEntryTax;
                break;
            case R.id.settingRateCityRow:
                menuState.selectedFieldId = R.id.settingRateCity;
                break;
            case R.id.settingRateOfCityRow:
                menuState.selectedFieldId = R.id.settingRateOfCity;
                break;
            case R.id.settingWaitingTaxRow:
                menuState.selectedFieldId = R.id.settingWaitingTax;
                break;
            case R.id.settingSwitchSpeedRow:
                menuState.selectedFieldId = R.id.settingSwitchSpeed;
                break;
            default:
                return;
        }

        menuState.selectedRowId = view.getId();

        TableLayout table = findViewById(R.id.settingsTable);
        int numChildren = table.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            TableRow row = (TableRow)table.getChildAt(i);
            row.setBackgroundColor(Color.parseColor("#000000"));
        }
        view.setBackgroundResource(R.drawable.table_border);
        readPriceFromView();
        loadPickers();
    }

    /**
     * Splits a field such as "12,50" at the separator into 12 zloty and 50 groszy. Text with no
     * fractional part, like "12", throws on the second index and both parts become 0. A single
     * fractional digit such as "4,5" yields 5 groszy, not 50.
     */
    private void readPriceFromView() {
        try {
            TextView selectedField = findViewById(menuState.selectedFieldId);
            String val = selectedField.getText().toString().replace(',', '.');
            menuState.priceZl = Integer.parseInt(val.split("\\.")[0]);
            menuState.priceGr = Integer.parseInt(val.split("\\.")[1]);
        } catch (Exception e) {
            menuState.priceZl = 0;
            menuState.priceGr = 0;
        }
    }

    /**
     * Failures while setting values are swallowed and the pickers keep their current values.
     */
    private void loadPickers() {
        try {
            NumberPicker zlotych = findViewById(R.id.pickerPLN);
            NumberPicker groszy = findViewById(R.id.pickerGR);
            setupPricePicker(zlotych);
            setupPricePicker(groszy);
            zlotych.setValue(menuState.priceZl);
            groszy.setValue(menuState.priceGr);
        } catch (Exception e) {
        }
    }

    /**
     * Both pickers range from 0 to 99 and wrap. Only the groszy picker shows two-digit labels from
     * "00" to "99". A change re-reads the field so the other part is current, replaces the changed
     * part and writes the field back. For example, with "4,00" and groszy moved to 50, the field
     * becomes "4,50". Switch speed edits are refused and reverted except on the START screen.
     */
    private void setupPricePicker(final NumberPicker pricePicker) {
        // set value max and min first
        int pickerId = pricePicker.getId();

        pricePicker.setMaxValue(99);
        pricePicker.setMinValue(0);

        if (pickerId != R.id.pickerPLN) {
            String nums[] = new String[100];
            for (int i = 0; i < nums.length; i++)
                nums[i] = (i < 10) ? "0" + String.valueOf(i) : String.valueOf(i);

            pricePicker.setDisplayedValues(nums);
        }
        pricePicker.setSaveFromParentEnabled(false);
        pricePicker.setSaveEnabled(true);
        pricePicker.setWrapSelectorWheel(true);
        pricePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if ((menuState.currentScreen() != MenuScreen.START) && (menuState.selectedFieldId == R.id.settingSwitchSpeed)) {
                    showToast("To ustawienie można zmienić tylko przed rozpoczęciem jazdy");
                    picker.setValue(oldVal);
                    return;
                }

                readPriceFromView();
                if (picker.getId() == R.id.pickerPLN)
                    menuState.priceZl = newVal;
                else menuState.priceGr = newVal;
                updatePriceView();
            }
        });
    }

    /**
     * Combines both parts into groszy and then divides back: 4 and 50 give 450 and "4,50".
     */
    private void updatePriceView() {
        double newVal = menuState.priceZl * 100 + menuState.priceGr;
        ((TextView) findViewById(menuState.selectedFieldId)).setText(formatMoney(newVal / 100d));
    }

    /**
     * Looks up each view inside the root given by elementId, and a null argument leaves its view
     * unchanged. Time is shown as minutes and seconds without hours, and distance uses money
     * format with a " km" suffix.
     */
    private void showChargeDetails(int elementId, Long timeMs, Double distanceKm, String tariffName, Double chargeValue) {
        // elementId => to root element cointaining charge
        if (timeMs!=null) {
            ((TextView)findViewById(elementId).findViewById(R.id.txtChargeTime)).setText(formatDuration(timeMs, false, true));
        }
        if (distanceKm != null)
            ((TextView)findViewById(elementId).findViewById(R.id.txtChargeDist)).setText(formatMoney(distanceKm) + " km");
        if (tariffName != null)
            ((TextView)findViewById(elementId).findViewById(R.id.txtChargeTariff)).setText(tariffName);
        if (chargeValue != null)
            ((TextView)findViewById(elementId).findViewById(R.id.total)).setText(formatMoney(chargeValue));
    }

    /**
     * When no ride runs, the snapshot is used and refreshRate is forced on, so the total is always
     * recomputed for it. While a ride runs the total is recomputed only when asked or on a whole
     * minute: elapsed 60000 ms gives 60 s, 60 % 60 is 0, so it updates. Distance is divided by
     * 1000 before display.
     */
    private void updateRouteDetails(int elementId, boolean refreshRate) {
        TaxRoute meter;
        double distance;
        if ((taxometerService == null) || !taxometerService.isMeterRunning()){
            meter = taxState;
            distance = menuState.distance;
            refreshRate = true;
        }
        else {
            meter = taxometerService.getMeter();
            distance = taxometerService.getDistance();
        }
        if (meter == null) return;
        long currentTime = meter.getElapsedMillis();

        // The total is refreshed on demand or once per full minute
        Double value = null;
        if (refreshRate || ((currentTime / 1000) % 60 == 0))
            value = meter.getChargeTotal(menuState.continuousCounting, distance);

        showChargeDetails(elementId, meter.getElapsedMillis(), distance / 1000, meter.getTariffName(), value);
    }

    /**
     * The spinner view may be absent from the current layout, and then the call does nothing.
     */
    public void setTrackProgressVisible(boolean visible) {
        if (findViewById(R.id.mapShowGoogleTrackProgress) == null)
            return;
        if (visible)
            findViewById(R.id.mapShowGoogleTrackProgress).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.mapShowGoogleTrackProgress).setVisibility(View.GONE);
    }

    private void stopTracking() {
        taxometerService.stopTracking();
    }

    /**
     * Order matters here. Tracking and polling stop first, then the meter and distance are copied
     * into taxState and menuState before updateMenu runs. The summary table is then filled from
     * that snapshot, since fillSummaryTable reads taxState once the meter is not running.
     */
    private void finishRide() {
        hideSystemUi();
        taxometerService.stopTracking();
        handler.removeCallbacks(pollTask);
        menuState.setScreen(MenuScreen.SUMMARY);
        taxState = taxometerService.getMeter();
        menuState.distance = taxometerService.getDistance();
        updateMenu();
        refreshSummary(true);
    }

    /**
     * "TAK" sits in the negative slot and ends the ride. "NIE" sits in the positive slot and keeps
     * the ride going. When the dialog was raised with "NOGPS", "NIE" also calls requestGpsEnable
     * on the service.
     */
    private void confirmStop(final String from) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Czy na pewno?");

        builder.setTitle("Stop?");

        builder.setNegativeButton("TAK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishRide();
            }
        });

        builder.setPositiveButton("NIE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if ((from == "NOGPS") &&  (taxometerService != null))
                    taxometerService.requestGpsEnable(false, false);
                hideSystemUi();
            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
        hideSystemUi();
    }

    /**
     * Hours appear only when forced, and the minutes are taken mod 60. 3725000 ms (1 h 2 min 5 s)
     * gives "01:02:05" with both flags set, but "02:05" with seconds and no hours.
     */
    String formatDuration(long durationMiliseconds, boolean forceHours, boolean forceSeconds) {
        String result = "";
        if (forceHours)
            result += String.format("%02d:", TimeUnit.MILLISECONDS.toHours(durationMiliseconds));
        result += String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(durationMiliseconds) % TimeUnit.HOURS.toMinutes(1));

        if (forceSeconds)
            result += String.format(":%02d", TimeUnit.MILLISECONDS.toSeconds(durationMiliseconds) % TimeUnit.MINUTES.toSeconds(1));

        return result;
    }

    /**
     * The map screen shows the recorded route's time and distance, plus the Google route's
     * duration in seconds times 1000 and its length over 1000 while a route is saved. RUNNING and
     * SUMMARY pass the tick flag on to updateRouteDetails. Any other screen is left unchanged.
     */
    public void refreshSummary(boolean tick) {
        switch(menuState.screen) {
            case MAP: {
                TaxRoute meter;
                double distance;
                if ((taxometerService == null) || !taxometerService.isMeterRunning()){
                    meter = taxState;
                    distance = menuState.distance;
                }
                else {
                    meter = taxometerService.getMeter();
                    distance = taxometerService.getDistance();
                }
                if (meter == null) return;

                showChargeDetails(R.id.mapMyRouteDetails, meter.getElapsedMillis(), distance / 1000, null, null);
                if (mapController.state.routeSaved) {
                    findViewById(R.id.mapGoogleRouteDetails).setVisibility(View.VISIBLE);
                    showChargeDetails(R.id.mapGoogleRouteDetails,
                            mapController.state.duration * 1000L,
                            mapController.routeLength / 1000.0, null, null);
                } else
                    findViewById(R.id.mapGoogleRouteDetails).setVisibility(View.GONE);
                break;
            }
            case RUNNING:
                updateRouteDetails(R.id.menu_running, tick);
                break;
            case SUMMARY:
                updateRouteDetails(R.id.menu_summary, tick);
                break;
        }
    }

    private void showRideLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Jeśli chesz używać programu podczs kursów dłuższych niż 10km, musisz rozszerzyć go do wersji PRO.");
        builder.setTitle("Koniec kursu...");
        builder.setPositiveButton("Więcej..", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the about screen, where the buy button shows while the app is not
                // unlocked.
                menuState.setScreen(MenuScreen.ABOUT);
                updateMenu();
                hideSystemUi();
            }
        });
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideSystemUi();
            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
        hideSystemUi();
    }

    /**
     * Stops a non-pro ride once the reported distance reaches 10 km: 9999 m gives 9.999 and
     * returns, while 10000 m goes on. If another screen such as the map is showing, menuState
     * steps back once before finishRide switches to SUMMARY and the limit dialog appears.
     */
    private void checkRideLimit() {
        if (!taxometerService.isMeterRunning()) return;
        if (menuState.distance / 1000 < 10) return;
        if (proUnlocked) return;
        if (menuState.screen != MenuScreen.RUNNING)
            menuState.goBack();
        finishRide();
        showRideLimitDialog();
    }


    /**
     * Runs on the main thread. Being sticky, it also receives the last event right after onStart
     * registers. The distance and map track update on every event, the summary refreshes only when
     * the event asks for it, and the ride limit is checked last.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LocationEvent newCoordinates) {
        menuState.distance = newCoordinates.getDistance();
        mapController.addPoint(newCoordinates.getLat(), newCoordinates.getLng(), true);
        if (newCoordinates.shouldRefresh())
            refreshSummary(true);
        checkRideLimit();
    }

    private void requestPermission(String permission) {
        // One permission per request, always with code 1232, so onRequestPermissionsResult reads
        // only the first result.
        ActivityCompat.requestPermissions(this, new String[]{
                permission
        }, 1232);
    }

    /**
     * Locking chooses the sensor variant of the current orientation, so the screen can still turn
     * 180 degrees but not change between portrait and landscape.
     */
    public void setOrientationLock(boolean locked) {
        if (!locked)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results without data are ignored, so a cancellation with no data never reaches the stop
        // confirmation.
        if (data == null) return;
        if (requestCode == 1232)
        {
            // The parsed location settings state is not kept.
            LocationSettingsStates.fromIntent(data);
            // A cancelled result with code 1232 opens the stop confirmation marked "NOGPS".
            if (resultCode == Activity.RESULT_CANCELED)
                confirmStop("NOGPS");
        }
    }
}
