package com.telvatec.taxometer.gpsutils;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.maps.model.LatLng;
import com.telvatec.taxometer.JordanTaxometerUI;

import events.LocationEvent;

import meter.TaxRoute;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import utils.ForegroundNotifier;
import utils.LocationPreferences;

/**
 * Location service that sums trip distance and route from accepted fixes and feeds them to the
 * TaxRoute meter. Clients bind through LocalBinder, and the service may go foreground once the
 * last client unbinds.
 */
public class TaxometerService extends Service {
    private static final String TAG = TaxometerService.class.getSimpleName();

    private Context context = null;
    private final IBinder binder = new LocalBinder();

    private LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;

    private Handler workerHandler;
    private BroadcastReceiver providerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    private boolean foregroundStarted = false;
    private boolean hasGoodFix = false;
    private boolean tracking = false;
    private boolean skipNextFix;
    private Location lastLocation = null;

    private MovementTracker movementTracker = null;

    /**
     * In metres: the sum of segments between consecutive accepted fixes since startTracking.
     */
    private Double distance = 0.0;
    private double distanceMark = 0.0;
    private final ArrayList<LatLng> route = new ArrayList<>();
    private TaxRoute meter;

    private Handler delayHandler;
    private Runnable periodicTask;

    private final Integer lock = 1; // guards the meter, the distance and the route


    // called when new location fix from GPS arrives
    private void processLocation(Location location) {
        // True only on the fix that puts distance 1000 m or more away from distanceMark; it is
        // carried in the LocationEvent.
        boolean kilometrePassed = false;

        // only accept positions with a sufficient horizontal accuracy (measure in meters)
        hasGoodFix = location != null && location.hasAccuracy() && location.getAccuracy() < 30;

        // A null fix, or one with accuracy of 30 m or worse, changes nothing except hasGoodFix.
        if (!hasGoodFix) return;

        //skip the first fix after tracking starts
        if (skipNextFix) {
            // Set by startTracking. The fix dropped here never becomes lastLocation, so the next
            // good fix starts the route.
            skipNextFix = false;
            return;
        }

        // Distance, route, meter and lastLocation change together under the lock, so the locked
        // getters never see one updated without the others.
        synchronized (lock) {
            //filter the point if it's too close to previous one or may be bad
            if (lastLocation != null && lastLocation.distanceTo(location) < 10) return;

            //else accept the position
            lastLocation = location;
            // A filtered fix never replaces lastLocation, so slow movement still adds up once it
            // is 10 m from that point.
            movementTracker.addLocation(location);
            // The tracker returns the segment between its last two points, which are these same
            // accepted fixes. It returns 0 for the first one.
            distance += movementTracker.getDistance(); //in meters

            //check if we've passed a thousand new meters
            if (Math.abs(distanceMark - distance) >= 1000) {
                // Example: with mark 0 and distance 2350, mark becomes 2000. After this, mark <=
                // distance < mark + 1000.
                distanceMark = distance - (distance % 1000); //round down
                kilometrePassed = true;
            }
            //or we have just started drive
            if (Math.abs(distanceMark - distance) >= 1000) kilometrePassed = true;

            //recalculate the price
            meter.updatePrice(movementTracker.isStopped(), distance);

            //store it
            route.add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));

            //notify all subscribers
            EventBus.getDefault().postSticky(new LocationEvent(lastLocation.getLatitude(),
                    lastLocation.getLongitude(), distance, movementTracker.isStopped(), kilometrePassed));
        }
    }

    private void createLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void requestLocationUpdates() {
        // A successful, non-null task result goes through processLocation, so the accuracy,
        // skip-first and 10 m rules all apply to it.
        try {
            locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    if (!task.isSuccessful() || task.getResult() == null) Log.w(TAG, "Failed to get location.");
                    else processLocation(task.getResult());
                }
            });
        } catch (SecurityException unlikely) {
            // A permission loss here is only logged; tracking state is left as it is.
            Log.e(TAG, "Lost location permission." + unlikely);
        }
    }

    private void handleNewLocation(Location location) {
        Log.i(TAG, "New location: " + location);
        processLocation(location);
    }

    //meter methods
    public void refreshFare() {
        synchronized (lock) {
            meter.refreshFare(distance);
        }
    }

    public void toggleZone() {
        synchronized (lock) {
            meter.toggleZone(distance);
        }
    }

    public ArrayList<LatLng> getRoute() {
        synchronized (lock) {
            // The lock covers only handing out the reference. This is the same list
            // processLocation keeps appending to.
            return route;
        }
    }

    public TaxRoute getMeter() {
        synchronized (lock) {
            return meter;
        }
    }


    // region other super methods

    public class LocalBinder extends Binder {
        public TaxometerService getService() {
            return TaxometerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) { //activity bound to the service (may be starting, including rotating screen)
        Log.i(TAG, "in onBind()");
        // While a client is bound the notification is dropped. Clearing foregroundStarted lets
        // onUnbind start foreground again.
        stopForeground(true);
        foregroundStarted = false;
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { //screen rotated
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                // The second argument is true only if the last accepted fix was under 100 m
                // accuracy, looser than the 30 m in processLocation. It overwrites hasGoodFix.
                requestGpsEnable(locationAvailability.isLocationAvailable(),
                    lastLocation != null && lastLocation.hasAccuracy() && lastLocation.getAccuracy() < 100);
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                handleNewLocation(locationResult.getLastLocation());
            }
        };

        createLocationRequest();

        // The worker thread is started here; onDestroy clears its queue and quits it.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());

        //register provider reciever
        providerReceiver = new BroadcastReceiver() { //This broadcast receiver tracks user turning GPS on and off.
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) { //if GPS provider stauts was changed
                    //get GPS status
                    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                    String result = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "ON" : "OFF";
                    Intent callbackIntent = new Intent("com.telvatec.taxometer.GPS_POS_UPDATED");
                    callbackIntent.putExtra("What", "STATUS");
                    callbackIntent.putExtra("GpsNewStatus", result);
                    // localBroadcastManager is first set in onStartCommand, so status changes
                    // before the first start are not forwarded.
                    if (localBroadcastManager != null) localBroadcastManager.sendBroadcast(callbackIntent);
                } //else nothing happened
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(providerReceiver, intentFilter);

        //create TaxRoute meter for service
        meter = new TaxRoute();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver); //unregister provider receiver
        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.getLooper().quitSafely();
        if (delayHandler != null) delayHandler.removeCallbacks(periodicTask);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "in onRebind()");
        stopForeground(true);
        foregroundStarted = false;
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { //called on start and also when intent is send to the running service
        Log.i(TAG, "Service started");

        // A start from the notification ends tracking and stops the service; no new periodic task
        // is posted then.
        boolean startedFromNotification = intent.getBooleanExtra("com.telvatec.taxometer.locationupdatesforegroundservice.started_from_notification", false);
        if (startedFromNotification) {
            stopTracking();
            stopSelf();
            return START_NOT_STICKY;
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // A chain from an earlier start is removed before the new one replaces it.
        if (delayHandler != null) delayHandler.removeCallbacks(periodicTask);
        // new Handler() uses the calling thread's looper, the main thread for onStartCommand, so
        // the periodic task runs there.
        delayHandler = new Handler();
        periodicTask = new Runnable() {
            public void run() {
                // Reposted before any early return, so the cycle keeps going while movementTracker
                // is still null. 20000 matches the interval given to updateStopState.
                delayHandler.postDelayed(this, 20000);    //rechecks the stop state every 20 seconds

                if (movementTracker == null) return;

                //notify the movement tracker that we want to determine if we stopped
                boolean prevStopped = movementTracker.isStopped();
                movementTracker.updateStopState(20000);

                //if we changed the state while not moving anywhere, update service
                if (prevStopped != movementTracker.isStopped()) {
                    meter.updatePrice(movementTracker.isStopped(), distance);
                    // -1 stands in for both coordinates until a fix has been accepted.
                    // !prevStopped equals the new stopped state.
                    EventBus.getDefault().post(new LocationEvent(lastLocation != null ? lastLocation.getLatitude() : -1,
                            lastLocation != null ? lastLocation.getLongitude() : -1,
                            distance, !prevStopped, false));
                }
            }
        };

        // First run after 1 ms, then every 20 s until stopTracking, a later start or onDestroy removes it.
        delayHandler.postDelayed(periodicTask, 1); //execute periodic task


        // The system will not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Last client unbound from service");

        //start foreground service
        if (!foregroundStarted && LocationPreferences.requestingUpdates(this)) {
            // Reached only while the stored preference says updates are requested. stopTracking
            // clears it unless removing updates failed.
            Log.i(TAG, "Starting foreground service");
            startForeground(ForegroundNotifier.getNotificationId(), ForegroundNotifier.getNotification(this));
        }
        return true; //ensure onRebind() is called when a client re-binds
    }

    //endregions

    public double getDistance() {
        synchronized (lock) {
            return distance;
        }
    }


    public void requestGpsEnable(boolean available, boolean goodFix)
    {
        // recheckGps passes the current value, so there hasGoodFix stays unchanged.
        hasGoodFix = goodFix;

        if (!available)
        {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setNeedBle(false);
            builder.setAlwaysShow(true);
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

            task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(Task<LocationSettingsResponse> result) {
                    try {
                        result.getResult(ApiException.class);
                    } catch (ApiException ex) {
                        if (ex.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                            try {
                                // The resolution needs an activity. Until setContext has been
                                // called, nothing is shown.
                                ResolvableApiException resolvable = (ResolvableApiException) ex;
                                //no activity has passed its context yet
                                if (context == null) return;

                                //the context has to be the main activity
                                JordanTaxometerUI parentActivity = (JordanTaxometerUI) context;
                                if (!JordanTaxometerUI.isRunning()) //allows showing dialog even when activity is paused (minimized, but not destroyed)
                                {
                                    // An activity not in the foreground is brought up with action
                                    // "checkgps" and handles the check itself.
                                    Intent startIntent = new Intent(context, JordanTaxometerUI.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("checkgps"); //request check GPS from main activity via intent
                                    startActivity(startIntent);
                                } else //call the startResolutionForResult method in main activity via callback
                                {
                                    resolvable.startResolutionForResult((Activity) context, 1232);
                                }
                            } catch (IntentSender.SendIntentException ignored) {
                                // Ignore the error.
                            } catch (ClassCastException ignored) {
                                // Ignore, should be an impossible error.
                            }
                        }
                    }
                }
            });
        }
    }

    public boolean isMeterRunning() {
        synchronized (lock) {
            return meter.isRunning();
        }
    }

    public void stopTracking() {
        // Remove location updates.
        if (isWakeLockHeld()) wakeLock.release();
        // Stops the stop-state checks. Distance and route are kept, so the getters still return
        // the finished trip.
        if (delayHandler != null && periodicTask != null) delayHandler.removeCallbacks(periodicTask);

        // The meter is finished with the final distance before updates are removed.
        meter.finish(distance);

        Log.i(TAG, "Removing location updates");
        try {
            locationClient.removeLocationUpdates(locationCallback);
            LocationPreferences.setRequestingUpdates(TaxometerService.this, false);
            // The service stops only if updates were removed. On failure the preference stays
            // true, so onUnbind still goes foreground.
            stopSelf();
        } catch (SecurityException unlikely) {
            LocationPreferences.setRequestingUpdates(TaxometerService.this, true);
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }

        // Cleared on both paths, so setMeter is accepted again.
        tracking = false;
    }

    public void resetMeter() {
        synchronized (lock) {
            meter.reset();
            distance = 0.0;
        }
    }


    public void setContext(Context con) {
        context = con;
    }

    public void updateRates(float entryTax, float rateCity, float rateOfCity, float waitingTax) {
        synchronized (lock) {
            // setRates takes the waiting rate second, unlike this method's own order.
            meter.setRates(entryTax, waitingTax, rateCity, rateOfCity);
        }
    }

    public void setMeter(TaxRoute meter) {
        synchronized (lock) {
            if (tracking) return; //dont accept new meter when tracking
            this.meter = meter;
        }
    }

    public void startTracking(float speedTreshold) {
        // setContext must have been called first, because context is dereferenced here.
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JordanTaxometr:wakelock");
        wakeLock.acquire();

        // Set before the rest of setup, so setMeter is refused from here on.
        tracking = true;
        Log.i(TAG, "Requesting location updates");
        LocationPreferences.setRequestingUpdates(this, true);
        startService(new Intent(getApplicationContext(), TaxometerService.class));
        try {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        } catch (SecurityException ex) {
            // A permission failure clears the preference, but tracking stays true and setup
            // continues.
            LocationPreferences.setRequestingUpdates(this, false);
            Log.e(TAG, "Lost location permission. Could not request updates. " + ex);
        }

        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean locationEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Passing false resets hasGoodFix. A settings check runs only when the GPS provider is
        // off.
        requestGpsEnable(locationEnabled, false);

        // Drops the first good fix of the new trip.
        skipNextFix = true;
        distance = 0.0;
        distanceMark = 0.0;
        lastLocation = null;

        //reset the movement tracker and service's TaxRoute meter
        movementTracker = new MovementTracker(speedTreshold / 3.6d);//kph is meters per hour over 1000, so / 3.6 is in m/s

        // Whatever meter setMeter installed is reset here, not replaced.
        meter.reset();
        meter.setDistance(0.0);
        route.clear();

        requestLocationUpdates();
    }

    private boolean isWakeLockHeld() {
        return wakeLock != null && wakeLock.isHeld();
    }

    public void recheckGps()
    {
        // Forces the settings check even when the provider is on, keeping hasGoodFix as it is.
        requestGpsEnable(false,hasGoodFix);
    }
}
